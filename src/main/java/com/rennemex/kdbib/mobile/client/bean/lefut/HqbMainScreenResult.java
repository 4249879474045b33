/*
 * Holds the figures for an asset overview screen, such as totals, interest, weekly, monthly and
 * yesterday's earnings, status flags and error fields. All values are strings, so display code
 * parses them or shows them as they are.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * 首页
 * 
 */
public class HqbMainScreenResult implements Serializable{

	/**
	 * A fixed ID stops Java serialization from deriving one from the class shape, so adding fields
	 * still lets older serialized objects be read.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 资产总额
	 */
	public String totalAmount;
	/**
	 * 自动投资状态
	 */
	public String autoStatus;
	/**
	 * 累计投资收益
	 */
	public String totalInterest;
	/**
	 * 本周收益
	 */
	public String incomeThisWeek;
	/**
	 * 错误码
	 */
	public String errCode;
	/**
	 * 错误信息
	 */
	public String errMsg;
	/**
	 * ·递牛币
	 */
	public String investAmount;
	/**
	 * •递牛币冻结中的资金
	 */
	public String transitBalance;
	/**
	 * • 昨日收益
	 */
	public String yestodayInterest;
	/**
	 * • 本月收益
	 */
	public String incomeThisMonth;
	/**
	 * • 递牛宝账户状态
	 */
	public String depositStatus;
	/**
	 * • 万份收益(服务器返回乘以10000，显示时直接显示收益)
	 */
	public String tenThousandToday;
	/**
	 * *•预期盈利时间（收益直接加到递牛币上，08:00时同步到服务器）
	 */
	public String earningsTime;
}
