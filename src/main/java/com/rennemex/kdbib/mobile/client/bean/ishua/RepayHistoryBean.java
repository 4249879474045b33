/*
 * Serializable record of one repayment, holding its creation time, repaid amount and payment
 * status code.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class RepayHistoryBean implements Serializable{
	/**
	 * "createTime":创建时间 
	 *"payBackAmount":还款金额 
	 */
	public String createTime,payBackAmount;
	/**
	 * "status":状态: 01 已付款，05付款失败 
	 */
	public String status;
}
