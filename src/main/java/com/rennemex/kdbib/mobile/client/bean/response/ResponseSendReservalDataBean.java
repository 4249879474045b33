/*
 * Status-only reply that adds no fields to ResponseBean, and toString shows the inherited
 * responseCode and errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseSendReservalDataBean extends ResponseBean{

	@Override
	public String toString() {
		return "ResponseSendReservalDataBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
