/*
 * Serializable summary of transactions waiting for settlement: their count, their total and the
 * list of Order records.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderSettleListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 待清算交易笔数
	 */
	public String waitSettleCount;
	
	/**
	 * 待清算交易额（元）
	 */
	public String watiSettleSum;

	/**
	 * 待清算流水数据
	 */
	public List<Order> orderList;

	/**
	 * Prints the two totals and then the orders, each through Order.toString.
	 */
	@Override
	public String toString() {
		return "OrderSettleListBean [waitSettleCount=" + waitSettleCount
				+ ", watiSettleSum=" + watiSettleSum + ", orderList="
				+ orderList + "]";
	}
	
	

}
