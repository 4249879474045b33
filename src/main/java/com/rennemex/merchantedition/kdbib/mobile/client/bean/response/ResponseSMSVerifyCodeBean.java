/*
 * Response bean for requesting a dynamic SMS verification code, holding the returned code next to
 * the inherited response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 申请动态验证码 应答Bean
 * 
 */
public class ResponseSMSVerifyCodeBean extends ResponseBean {
	public String smsVerifyCode;

	@Override
	public String toString() {
		return "ResponseSMSVerifyCodeBean [smsVerifyCode=" + smsVerifyCode
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
