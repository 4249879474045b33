package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 结算卡
 * 
 * 
 * 
 */
public class SettleCardVO {
	/**
	 * 结算账户
	 */
	public String settleAccountId;
	/**
	 * 银行账户
	 */
	public String bankAccountNo;

	/**
	 * 开户银行
	 */
	public String openBankName;
	/**
	 * 优先级 1，高，0 低
	 */
	public String priority;

	/**
	 * Settlement start amount as a string.
	 */
	public String startSettleAmount;

	/**
	 * Order number as a string.
	 */
	public String seq;

}
