/*
 * Response bean for user registration; it adds no fields and reports only the inherited response
 * code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 用户注册 应答bean
 * 
 */
public class ResponseUserRegistBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseUserRegistBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
