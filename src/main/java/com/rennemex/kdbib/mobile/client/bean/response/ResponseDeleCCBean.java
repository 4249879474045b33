/*
 * Status-only response with no fields of its own, whose toString shows responseCode and errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseDeleCCBean extends ResponseBean{

	@Override
	public String toString() {
		return "ResponseDeleCCBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
