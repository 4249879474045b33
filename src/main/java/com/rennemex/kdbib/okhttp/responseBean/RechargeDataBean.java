/*
 * Holds the body of a recharge listing: result, order and supplier strings, plus a list of
 * RechargeItemBean price entries.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.List;

public class RechargeDataBean {

	public String mobile;
	public String resultCode;
	public String resultMsg;
	public String orderNo;
	public String showWord;
	public String supplier;
	public List<RechargeItemBean> list;

	@Override
	public String toString() {
		// The list prints through List.toString, which calls each RechargeItemBean's toString; a
		// null list prints as null.
		return "RechargeDataBean{" +
				"list=" + list +
				", mobile='" + mobile + '\'' +
				", resultCode='" + resultCode + '\'' +
				", resultMsg='" + resultMsg + '\'' +
				", orderNo='" + orderNo + '\'' +
				", showWord='" + showWord + '\'' +
				", supplier='" + supplier + '\'' +
				'}';
	}
}
