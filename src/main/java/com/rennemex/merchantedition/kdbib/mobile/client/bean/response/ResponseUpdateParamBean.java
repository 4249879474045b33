/*
 * Response bean for the parameter update, carrying terminal code, shop code and master key value;
 * toString prints all three but not the inherited response fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 更新参数 应答Bean
 * 
 */
public class ResponseUpdateParamBean extends ResponseBean {

	public String terminalCode;
	public String shopCode;
	public String masterKeyValue;

	@Override
	public String toString() {
		return "ResponseUpdateParamBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}

}
