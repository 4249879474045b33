/*
 * Response bean for the settlement record list; its single field, named orderListBean, holds an
 * OrderSettleListBean, which toString prints with the inherited code and message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 查询清算记录列表 应答Bean
 * 
 */
public class ResponseOrderSettleListBean extends ResponseBean {

	public OrderSettleListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderSettleListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
