/*
 * Holds a List of Order entries, which stays null until it is assigned, and toString prints the
 * list with the inherited responseCode and errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.Order;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseOrderMoreListBean extends ResponseBean{
	public List<Order> orderMoreList;
	
	@Override
	public String toString() {
		return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}


}
