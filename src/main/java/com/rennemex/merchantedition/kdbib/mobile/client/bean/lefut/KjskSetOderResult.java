/*
 * Holds a handler result, response and error messages, and two order identifiers, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 快捷支付预交易 获取验证码 结果
 *
 */
public class KjskSetOderResult {
	public String handlerResult;
	public String responseMsg;
	public String errorMsg;
	public String tradeOrderCode;
	public String outOrderId;
	
	/**
	 * Log text is labelled ResponseKjskSetOderBean and shows errorMsg as erroMsg, so search logs
	 * by those names.
	 */
	@Override
	public String toString() {
		return "ResponseKjskSetOderBean [handlerResult=" + handlerResult
				+ ", responseMsg=" + responseMsg + ", erroMsg=" + errorMsg
				+ ", tradeOrderCode=" + tradeOrderCode + ", outOrderId="
				+ outOrderId + "]";
	}
	
}
