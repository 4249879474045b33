/*
 * Carries the returned code as plain text in smsVerifyCode, and toString prints it next to
 * responseCode and errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseSMSVerifyCodeBean extends ResponseBean{

	public String smsVerifyCode;
	

	@Override
	public String toString() {
		return "ResponseSMSVerifyCodeBean [smsVerifyCode=" + smsVerifyCode
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}



}
