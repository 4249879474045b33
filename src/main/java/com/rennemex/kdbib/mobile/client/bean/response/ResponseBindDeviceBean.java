/*
 * Response with no fields of its own, whose toString reports the responseCode and errorMsg
 * inherited from ResponseBean.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseBindDeviceBean extends ResponseBean{

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
