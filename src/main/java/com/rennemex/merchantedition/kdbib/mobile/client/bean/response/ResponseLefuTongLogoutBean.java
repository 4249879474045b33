/*
 * Response bean for staff logout; it adds no fields and reports only the inherited response code
 * and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 登出职员 应答bean
 * 
 */
public class ResponseLefuTongLogoutBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
