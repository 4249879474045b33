/*
 * Packs a request under the PhoneBitmap.CREDIT_CARD_PAY_BACK bitmap and parses the reply into a
 * ResponseTransBean. It uses the login MAC mode and the caller's macKey on both sides. It sends
 * through SocketCore.sendByPreConn instead of SocketCore.send. On a "00" code, the second parsed
 * element is a hex string converted to bytes. Otherwise that element is the error message.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class BusinessCCPBImpl extends BusinessInterface<ResponseTransBean,RequestTransBean> {
	/***
	 * 信用卡还款
	 */
    public BusinessCCPBImpl(){
	
	}
	
	/**
	 * Packing matches the other senders here: operatorCode, loginKey, field 4 from
	 * generateField4Data, and field5, with null optional slots. Only the transport call differs,
	 * going through sendByPreConn. Exceptions from packing or sending are not wrapped.
	 */
	@Override
	public ResponseTransBean send(RequestTransBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.CREDIT_CARD_PAY_BACK, 
								params.operatorCode, 
								params.loginKey, 
								params.generateField4Data(), 
								params.field5, 
								null, 
								null, 
								PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
								params.macKey, 
								null, null);
		/*
		 * step 2
		 * send request data
		 */
		byte[] resMsg=SocketCore.sendByPreConn(msg);
		/*
		 * step 3
		 * parse response data
		 */
		return parse(params.macKey, resMsg);
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial response data structure
		 */
		ResponseTransBean result = new ResponseTransBean(); 
		
		// Every exception in this block, such as a short parsed array or a malformed hex string,
		// becomes a ParseException without its cause.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.CREDIT_CARD_PAY_BACK,
														macKey,
														msg);		
			// The code must equal "00" exactly; null or any other value takes the failure branch.
			if(!"00".equals(parsedPack[0])) {
				/*
				 * process failed message
				 */
				result.responseCode = parsedPack[0];
				result.errorMsg = parsedPack[1];
			} else {
				/*
				 * process success message
				 */
				result.responseCode = parsedPack[0];
				// The bytes stored in msg8583 come from ISO8583Utile.hexStringToByte applied to
				// the second element. errorMsg stays unassigned here.
				result.msg8583 = ISO8583Utile.hexStringToByte(parsedPack[1]);
			}
		} catch (Exception e) {
			/*
			 * process system exception 
			 */	
			throw new ParseException("parse response data error");
		}		
		return result;
	}

}
