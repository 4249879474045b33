/*
 * Packs a request under the PhoneBitmap.CHECK_LOGIN_PWD bitmap, sends it with SocketCore.send and
 * parses the reply into a ResponseCheckLoginPwdBean. The request and the reply share the login MAC
 * mode and the caller's macKey. The outcome is carried in responseCode, where "00" means success.
 * On any other code the second parsed element supplies the error message.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessCheckLoginPwdImpl extends BusinessInterface<ResponseCheckLoginPwdBean,RequestCheckLoginPwdBean> {
	/***
	 * 登录密码验证
	 */
    public BusinessCheckLoginPwdImpl(){
	
	}
	
	/**
	 * The bean's operatorCode, loginKey, field 4 from generateField4Data, and field5 fill the
	 * request. The other optional arguments to makePhoneMsg are null.
	 */
	@Override
	public ResponseCheckLoginPwdBean send(RequestCheckLoginPwdBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.CHECK_LOGIN_PWD, 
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
	protected ResponseCheckLoginPwdBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial the response data structure
		 */
		ResponseCheckLoginPwdBean result = new ResponseCheckLoginPwdBean(); 
		
		// Every exception from the parser or from reading the array is turned into a
		// ParseException with a fixed message, losing the cause.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.CHECK_LOGIN_PWD,
														macKey,
														msg);	
			// Success is decided by exact equality with "00"; the literal-first form also sends a
			// null code down the failure branch.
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
		} catch (Exception e) {
			/*
			 * process system exception 
			 */	
			throw new ParseException("parse response data error");
		}		
		
		// On success the returned bean carries only responseCode. errorMsg is filled in only when
		// the code differs from "00".
		return result;
	}

}
