/*
 * Packs a request under the PhoneBitmap.KC_ACCOUNT bitmap, sends it through
 * SocketCore.sendByPreConn and parses the reply into a ResponseTransBean. The login MAC mode is
 * used with the caller's macKey. The first parsed element is the response code. On "00" the second
 * element is a hex string converted into msg8583 bytes; otherwise it is stored as the error
 * message.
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

public class BusinessKcAccountImol extends BusinessInterface<ResponseTransBean,RequestTransBean> {
	/***
	 * 快出现金
	 */
    public BusinessKcAccountImol(){
	
	}
	
	/**
	 * Fields packed are operatorCode, loginKey, field 4 from generateField4Data, and field5. The
	 * transport is SocketCore.sendByPreConn rather than SocketCore.send. Exceptions from packing
	 * or sending reach the caller unwrapped.
	 */
	@Override
	public ResponseTransBean send(RequestTransBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.KC_ACCOUNT, 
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
		 *initialize response data structure
		 */
		ResponseTransBean result = new ResponseTransBean(); 
		
		// Any exception in this block, such as a short array or a second element hexStringToByte
		// rejects, is rethrown as a ParseException without its cause.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.MOBILE_RECHARGE,
														macKey,
														msg);		
			// Success requires the code to equal "00" exactly; a null code takes the failure
			// branch.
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
				// The second element goes through ISO8583Utile.hexStringToByte into msg8583, and
				// errorMsg is not assigned on this path.
				result.msg8583 = ISO8583Utile.hexStringToByte(parsedPack[1]);
			}
		} catch (Exception e) {
			/*
			 * process system exception
			 */	
			throw new ParseException("parse response data error");
		}		
		// The returned bean always has responseCode set. Depending on that code, either errorMsg
		// or msg8583 is filled.
		return result;
	}

}
