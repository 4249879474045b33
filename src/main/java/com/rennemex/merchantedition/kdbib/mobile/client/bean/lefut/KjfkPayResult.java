/*
 * Holds a handler result, an error message and a response message as Strings; toString prints all
 * three on one line.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 快捷付款 立即支付结果返回对象
 */
public class KjfkPayResult {
	
	public String handlerResult;
	public String errorMsg;
	public String responseMsg;
	
	
	
	@Override
	public String toString() {
		return "KjfkPayResult [handlerResult=" + handlerResult + ", erroMsg="
				+ errorMsg + ", responseMsg=" + responseMsg + "]";
	}

}
