/*
 * Holds a payment reply made of a handler result, an error message and a bank response message.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class KjfkPayResult{
	/**
	 * 接口成功0000 异常1011等等
	 */
	public String handlerResult;
	/**
	 * 错误信息
	 */
	public String errorMsg;
	/**
	 * 当接口成功0000 时返回 ，此中返回码请参考乐明码文件。首次调用 返回 0000，否则返回1005，该交易流水重复。银行返回为16，表示余额不足，44为没有绑卡关系，11 预留的接口这块是需要用户打电话去那银行说的,12：,1不能取消不支持此操作，请拨打本行相应客服电话。
	 */
	public String responseMsg;
	@Override
	public String toString() {
		// The label for errorMsg prints as erroMsg, so search logs for that spelling.
		return "KjfkPayResult [handlerResult=" + handlerResult + ", erroMsg="
				+ errorMsg + ", responseMsg=" + responseMsg + "]";
	}
	
	
}
