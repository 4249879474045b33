/*
 * Response bean for uploading key data; it adds no fields and its toString shows the inherited
 * response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 上送关键数据 应答Bean
 * 
 */
public class ResponseSendReservalDataBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseSendReservalDataBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
