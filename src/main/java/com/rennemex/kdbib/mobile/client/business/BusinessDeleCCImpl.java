/*
 * Packs a request under the PhoneBitmap.DELETE_CC bitmap, sends it with SocketCore.send and parses
 * the reply into a ResponseDeleCCBean. Both directions use the login MAC mode with the caller's
 * macKey. parse has no try block, so parser errors reach the caller unchanged. A successful reply
 * yields only its response code.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestDeleCCBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseDeleCCBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessDeleCCImpl extends BusinessInterface<ResponseDeleCCBean,RequestDeleCCBean> {
	/***
	 * 删除常用信用卡
	 */
    public BusinessDeleCCImpl(){
	
	}
	
	/**
	 * The request fields are operatorCode, loginKey, generateField4Data() and field5; the
	 * remaining makePhoneMsg slots are null.
	 */
	@Override
	public ResponseDeleCCBean send(RequestDeleCCBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.DELETE_CC, 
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

	/**
	 * Exceptions from MobileMsgParser.parse, or from indexing a short array, propagate unchanged
	 * and are not converted to ParseException.
	 */
	@Override
	protected ResponseDeleCCBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial response data structure
		 */
		ResponseDeleCCBean result = new ResponseDeleCCBean(); 
		
		/*
		 * parse the response message
		 */
		String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
													PhoneBitmap.DELETE_CC,
													macKey,
													msg);		
		// A failure reply is expected to carry its error text as the second element.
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
		}
		
		// On "00", the returned bean holds only the response code.
		return result;
	}

}
