package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 收益
 *
 */
public class HqbProfitVO{
	/**
	 * 收益金额:保留2位小数
	 */
	public String incomeAmount;
	/**
	 * 收益日期:格式化时间
	 *
	 */
	public String incomeDate;

}
