/*
 * Response bean for checking the login password; it adds no fields, so callers read only the
 * inherited response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 验证登录密码 应答Bean
 * 
 */
public class ResponseCheckLoginPwdBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}
}
