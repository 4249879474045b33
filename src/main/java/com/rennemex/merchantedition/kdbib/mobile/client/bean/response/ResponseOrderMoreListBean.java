/*
 * Response bean for bill details, holding a list of Order items; toString prints that list
 * together with the inherited response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.Order;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

/**
 * 
 * 查询账单详情 应答Bean
 * 
 */
public class ResponseOrderMoreListBean extends ResponseBean {

	public List<Order> orderMoreList;

	@Override
	public String toString() {
		return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}
}
