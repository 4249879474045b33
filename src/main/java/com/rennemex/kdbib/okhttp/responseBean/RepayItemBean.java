/*
 * One repayment record with amount, creation time, month and status, all strings, so an amount
 * such as 4249.50 must be parsed before any arithmetic.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class RepayItemBean implements Serializable {
	/**
	 * payBackAmount : 4249.50
	 * createTime : 2016-09-26 14:29:10.0
	 * month : 九月
	 * status : 20
	 */

	public String payBackAmount;
	public String createTime;
	public String month;
	public String status;

	@Override
	public String toString() {
		return "RepayItemBean{" +
				"payBackAmount='" + payBackAmount + '\'' +
				", createTime='" + createTime + '\'' +
				", month='" + month + '\'' +
				", status='" + status + '\'' +
				'}';
	}
}
