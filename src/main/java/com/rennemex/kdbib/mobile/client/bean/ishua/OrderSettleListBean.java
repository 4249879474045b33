/*
 * Serializable list of orders awaiting settlement, together with their count and total amount.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderSettleListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 待结算订单数量
	 */
	public String waitSettleCount;

	/**
	 * 待结算订单金额
	 */
	public String watiSettleSum;

	/**
	 * 待结算订单列表
	 */
	public List<Order> orderList;

	/**
	 * The field name watiSettleSum is also the label printed here. Embedding orderList prints each
	 * Order in full through its own toString.
	 */
	@Override
	public String toString() {
		return "OrderSettleListBean [waitSettleCount=" + waitSettleCount
				+ ", watiSettleSum=" + watiSettleSum + ", orderList="
				+ orderList + "]";
	}
}
