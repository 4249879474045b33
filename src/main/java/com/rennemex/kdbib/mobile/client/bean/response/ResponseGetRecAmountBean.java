/*
 * Its returnCode field is separate from the responseCode inherited from ResponseBean, and the
 * amount is kept as text rather than a number.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseGetRecAmountBean extends ResponseBean{
	public String returnCode;
	public String orderID;//订单号
	public String amount;//收款金额
	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderID + ", amount=" + amount + "]";
	}

}
