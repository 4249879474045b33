package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 转出资金查询
 * 
 *
 */
public class HqbSellResult {
	/**
	 * 可转出资金（单位：元）
	 */
	public String investAmount;
	/**
	 * 可转账时间
	 */
	public String accountTime;
}
