/*
 * Adds no fields to ResponseBean, so toString reports only the inherited responseCode and
 * errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseUserRegistBean extends ResponseBean{

	@Override
	public String toString() {
		return "ResponseUserRegistBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
