/*
 * Serializable page of orders together with the settled count and sum and the remaining daily and
 * monthly credit. All of these values are kept as strings.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 已结算的交易笔数
	 */
	public String todayCount;

	/**
	 * 已结算的交易金额
	 */
	public String todaySum;

	/**
	 * 当日间结额度余额
	 */
	public String creditDayLeft;

	/**
	 * 单月额度余额
	 */
	public String creditMonthLeft;

	/**
	 * 订单列表
	 */
	public List<Order> orderList;

	/**
	 * orderList is rendered through List.toString, which calls Order.toString on each element, or
	 * prints "null" when the list is unset.
	 */
	@Override
	public String toString() {
		return "OrderListBean [todayCount=" + todayCount + ", todaySum="
				+ todaySum + ", creditDayLeft=" + creditDayLeft
				+ ", creditMonthLeft=" + creditMonthLeft 
				+ ", orderList=" + orderList + "]";
	}
}
