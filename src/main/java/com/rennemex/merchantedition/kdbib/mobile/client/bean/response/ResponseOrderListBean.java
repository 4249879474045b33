/*
 * Response bean for the bill list query; it wraps one OrderListBean and toString prints it with
 * the inherited response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 查询账单列表 应答Bean
 * 
 */
public class ResponseOrderListBean extends ResponseBean {
	public OrderListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
