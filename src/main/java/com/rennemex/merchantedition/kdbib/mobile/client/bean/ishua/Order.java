/*
 * Serializable record of one transaction as the client holds it, with every value, including
 * amount and time, kept as a string.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public final class Order implements Serializable {

	/**
	 * Fixed serialization version, so stored or transferred instances stay readable only while the
	 * field layout matches.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 订单ID
	 */
	public String orderId;

	/**
	 * 银行卡号
	 */
	public String cardNo;
	
	
	/**
	 * 真实银行卡号（解密后的）
	 */
	public String realCardNo;

	/**
	 * 金额(元)
	 */
	public String amount;

	/**
	 * 订单号
	 */
	public String orderNo;

	/**
	 * 批次号
	 */
	public String batchNo;

	/**
	 * 凭证号
	 */
	public String traceNo;

	/**
	 * 交易时间，格式：
	 * yyyy-MM-dd hh:mm:ss
	 */
	public String orderTime;

	/**
	 * 交易状态
	 */
	public String orderStatus;

	/**
	 * 签名状态（0已签名、1未签名）
	 */
	public String signStatus;

	/**
	 * Prints all ten fields in declaration order; a field that is unset prints as the text null.
	 */
	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", cardNo=" + cardNo
				+ ", realCardNo=" + realCardNo + ", amount=" + amount
				+ ", orderNo=" + orderNo + ", batchNo=" + batchNo
				+ ", traceNo=" + traceNo + ", orderTime=" + orderTime
				+ ", orderStatus=" + orderStatus + ", signStatus=" + signStatus
				+ "]";
	}
	
	

}
