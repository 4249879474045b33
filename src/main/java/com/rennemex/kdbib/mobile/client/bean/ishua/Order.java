/*
 * Serializable record of one card order. It holds the order ids, the masked and real card numbers,
 * the amount, the trace and batch numbers, the order time, and the order and sign status codes.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public final class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 主键id
	 */
	public String orderId;

	/**
	 * 卡号
	 */
	public String realCardNo;

	/**
	 * 卡号 （中间4位隐藏）
	 */
	public String cardNo;

	/**
	 * 金额
	 */
	public String amount;

	/**
	 * 订单编号
	 */
	public String orderNo;

	/**
	 * 交易凭证号
	 */
	public String traceNo;

	/**
	 * 批次号
	 */
	public String batchNo;

	/**
	 * 订单时间
	 */
	public String orderTime;

	/**
	 * 订单状态 （01=消费未签收，02=已签收/已结款，03=消费冲正，04=代理退货审核中，05=代理退货，06=未结款，07=已撤销）
	 */
	public String orderStatus;
	/**
	 * 签收状态  （01=未签收，02=已签收/已结款，03=已退款，06=未结款，07=已撤销）
	 */
	public String signStatus;

	/**
	 * Prints every field, including the full realCardNo next to the masked cardNo, in an order
	 * that differs slightly from the declarations.
	 */
	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", cardNo=" + cardNo
				+ ", realCardNo=" + realCardNo + ", amount=" + amount
				+ ", orderNo=" + orderNo + ", batchNo=" + batchNo
				+ ", traceNo=" + traceNo + ", orderTime=" + orderTime
				+ ", orderStatus=" + orderStatus + ", signStatus=" + signStatus +  "]";
	}
}
