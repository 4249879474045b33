/*
 * Adds no fields to ResponseBean, and toString prints the inherited responseCode and errorMsg
 * under the label ResponseLogoutBean.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseLefuTongLogoutBean extends ResponseBean{

	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}


}
