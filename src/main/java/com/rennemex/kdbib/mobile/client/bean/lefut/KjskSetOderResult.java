package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 
 * 建立订单响应对象 
 *
 */
public class KjskSetOderResult {
	/**
	 * 接口成功0000 异常1011等等
	 */
	public String handlerResult;
	/**
	 * 当接口成功0000 时返回 ，此中返回码请参考乐明码文件。
	 * 首次调用 返回 0000，否则返回1005，该交易流水重复。 银行返回为16，表示余额不足，44为没有绑卡关系，11 预留的接口这块是需要用户打电话去那银行说的
	 */
	public String responseMsg;
	/**
	 * 错误信息
	 */
	public  String errorMsg;
	/**
	 * 同意交易
	 */
	public String tradeOrderCode;
	/**
	 * 外部交易流水号 ，对账类交易编号为对账时间，
	 */
	public String outOrderId;
	
	/**
	 * The label says ResponseKjskSetOderBean rather than the class name; search logs for that
	 * text.
	 */
	@Override
	public String toString() {
		return "ResponseKjskSetOderBean [handlerResult=" + handlerResult
				+ ", responseMsg=" + responseMsg + ", erroMsg=" + errorMsg
				+ ", tradeOrderCode=" + tradeOrderCode + ", outOrderId="
				+ outOrderId + "]";
	}
	
}
