/*
 * Packs a request under the PhoneBitmap.BIND_CC bitmap, sends it with SocketCore.send and parses
 * the reply into a ResponseBindCCBean. Both packing and parsing use the login MAC mode with the
 * caller's macKey. On a "00" code, the second parsed element is handed to JsonParser to build the
 * credit card list. On any other code, that same element is stored as the error text.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestBindCCBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseBindCCBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.JsonParser;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessBindCCImpl extends BusinessInterface<ResponseBindCCBean,RequestBindCCBean> {
	/***
	 * 绑定常用信用卡
	 */
    public BusinessBindCCImpl(){
	
	}
	
	/**
	 * Request content comes straight from the bean: operatorCode, loginKey, field 4 from
	 * generateField4Data, and field5. The remaining slots of makePhoneMsg are passed as null.
	 */
	@Override
	public ResponseBindCCBean send(RequestBindCCBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.BIND_CC, 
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
		byte[] resMsg=SocketCore.send(msg);
		/*
		 * step 3
		 * parse response data
		 */
		return parse(params.macKey, resMsg);
	}

	@Override
	protected ResponseBindCCBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial response data structure
		 */
		ResponseBindCCBean result = new ResponseBindCCBean(); 
		
		// Failures inside this block surface to the caller only as a ParseException without the
		// original cause. These include a reply with fewer than two elements or a second element
		// that JsonParser.getCreditCardBeanList cannot read.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.BIND_CC,
														macKey,
														msg);		
			// Any code other than "00" is a failure, and creditCardBeanList is then not assigned
			// by this method.
			if(!"00".equals(parsedPack[0])) {
				/*
				 * process failed message
				 */
				result.errorMsg = parsedPack[1];
				result.responseCode = parsedPack[0];
			} else {
				/*
				 * process success message
				 */
				result.responseCode = parsedPack[0];
				// The list is built from the second parsed element only when the code equals "00".
				result.creditCardBeanList = JsonParser.getCreditCardBeanList(parsedPack[1]);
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
