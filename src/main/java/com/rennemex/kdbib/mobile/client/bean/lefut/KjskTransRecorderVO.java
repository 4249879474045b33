/*
 * Holds one transaction record's status, time, bankCardNo value and amount, all as strings.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class KjskTransRecorderVO {
	/**
	 * 交易状态
	 */
	public String status;
	/**
	 * 交易时间
	 */
	public String createTime;
	/**
	 * 银行名称
	 */
	public String bankCardNo;
	/**
	 * 交易金额
	 */
	public String amount;
}
