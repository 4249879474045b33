/*
 * Response bean for the province and city code lookup, wrapping one StateInfo whose codes feed the
 * later bank queries; toString adds the inherited code and message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.StateInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 查询省份城市对应的代码，用于后续查询银行信息 应答Bean
 * 
 */
public class ResponseStateInfoBean extends ResponseBean {
	public StateInfo stateInfo;

	@Override
	public String toString() {
		return "ResponseStateInfoBean [stateInfo=" + stateInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
