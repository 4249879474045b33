/*
 * Wraps a single OrderListBean rather than a list, and toString prints it with the inherited
 * responseCode and errorMsg, showing any unset value as "null".
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.OrderListBean;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseOrderListBean extends ResponseBean{
	public OrderListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
