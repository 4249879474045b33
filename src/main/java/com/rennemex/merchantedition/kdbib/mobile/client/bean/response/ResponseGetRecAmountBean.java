/*
 * Response bean for querying a transaction amount, with return code, order ID and amount kept as
 * strings; toString leaves out the inherited response fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 查询交易金额 应答Bean
 * 
 */
public class ResponseGetRecAmountBean extends ResponseBean {

	public String returnCode;
	public String orderID;
	public String amount;

	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderID + ", amount=" + amount + "]";
	}

}
