/*
 * Serializable record of one recharge: amount, phone number, status code and creation time, all
 * kept as strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class MRHistoryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 充值金额
	 */
	public String rechargeAmount;
	/**
	 * 充值人手机号
	 */
	public String phoneNo;
	/**
	 * 充值状态 0:充值中；1：成功；-1：失败
	 */
	public String chargeStatus;
	/**
	 * 充值日期
	 */
	public String createTime;
}
