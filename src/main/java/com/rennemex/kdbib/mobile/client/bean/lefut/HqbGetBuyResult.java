package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 可转入资金查询
 * 
 */
public class HqbGetBuyResult {
	/**
	 * 可转入资金（单位：元）
	 */
	public String availableTransitBalance;
	/**
	 * 预期盈利时间*
	 */
	public String earningsTime;
}
