/*
 * Serializable summary of today's successful count and sum and the remaining daily and monthly
 * credit, plus the list of Order records behind it.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 今日成功交易笔数
	 */
	public String todayCount;
	
	/**
	 * 今日成功交易额（元）
	 */
	public String todaySum;
	/**
	 * 当日可用额度
	 */
	public String creditDayLeft;
	/**
	 * 当月可用额度
	 */
	public String creditMonthLeft;
	/**
	 * 交易流水数据
	 */
	public List<Order> orderList;

	/**
	 * orderList is printed through the list's own toString, which calls Order.toString on each
	 * element; a null list prints as null.
	 */
	@Override
	public String toString() {
		return "OrderListBean [todayCount=" + todayCount + ", todaySum="
				+ todaySum + ", creditDayLeft=" + creditDayLeft
				+ ", creditMonthLeft=" + creditMonthLeft + ", orderList="
				+ orderList + "]";
	}
	
	

}
