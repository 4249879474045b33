/*
 * Response bean for binding a device; it adds no fields and its toString shows only the inherited
 * response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 客户绑定设备 应答Bean
 * 
 */
public class ResponseBindDeviceBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}
}
