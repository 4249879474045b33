package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 
 *    结算流水列表
 * 联涌查询的交易记录
 *
 */
public class TransSumVO {
	/**
	 * 商户号
	 */
	public String customerNo;
	
	/**
	 * 商户名称
	 */
	public String customerName;
	
	/**
	 * 交易金额
	 */
	public String transAmount;
	/**
	 * 交易笔数
	 */
	public String transNum;
	/**
	 * 对账日期
	 */
	public String orderTime;
}
