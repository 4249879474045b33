/*
 * Response bean for deleting a credit card on device change; it carries only the inherited
 * response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 设备变更 删除信用卡 应答Bean
 * 
 */
public class ResponseDeleCCBean extends ResponseBean {

	@Override
	public String toString() {
		return "ResponseDeleCCBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}
}
