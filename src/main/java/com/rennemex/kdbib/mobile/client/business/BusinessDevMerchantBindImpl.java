/*
 * Packs a request under the PhoneBitmap.DEV_MERCHANT_BIND bitmap, sends it with SocketCore.send
 * and parses the reply into a ResponseDevMerchantBean. It uses the login MAC mode with the
 * caller's macKey. parse copies the response code without branching on it. Deciding between
 * success and failure is therefore left to the caller.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestDevMerchantBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseDevMerchantBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessDevMerchantBindImpl extends BusinessInterface<ResponseDevMerchantBean,RequestDevMerchantBean> {
	/***
	 * 绑定商户号与设备关系
	 */
    public BusinessDevMerchantBindImpl(){
	
	}
	
	/**
	 * The request is packed from operatorCode, loginKey, generateField4Data() and field5, with the
	 * optional slots null.
	 */
	@Override
	public ResponseDevMerchantBean send(RequestDevMerchantBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEV_MERCHANT_BIND, 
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
	protected ResponseDevMerchantBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initialize the response data structure
		 */
		ResponseDevMerchantBean result = new ResponseDevMerchantBean(); 
		
		// An exception from the parser, including an empty result array, is rethrown as a
		// ParseException that drops the original cause.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.DEV_MERCHANT_BIND, 
														macKey, 
														msg);		
			// The code is stored as is, whether "00" or not, and no error text is read, so callers
			// must test responseCode themselves.
			result.responseCode = parsedPack[0];
		} catch (Exception e) {
			/*
			 * process system exception
			 */
			throw new ParseException("parse response data error");
		}		
		return result;
	}

}
