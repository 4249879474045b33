/*
 * Wraps one OrderSettleListBean in a field named orderListBean, the same name
 * ResponseOrderListBean uses for a different type, and toString adds the inherited status fields.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseOrderSettleListBean extends ResponseBean{
	public OrderSettleListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderSettleListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}



}
