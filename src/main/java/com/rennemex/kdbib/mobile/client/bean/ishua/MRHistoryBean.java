/*
 * Serializable record of one recharge history entry, holding its creation time, recharge amount,
 * phone number and charge status code.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class MRHistoryBean implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * "createTime:"创建时间 
	 *"rechargeAmount:"充值金额 
	 */
	public String createTime,rechargeAmount,phoneNo;
	
	/**
	 * 1 - 执行充值
	 * 2 - 充值成功
	 * 9 - 充值失败 
	 */
	public String chargeStatus;
}
