/*
 * Base type for parsed responses, holding the response code and errorMsg string.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.frame;

/**
 * <br>
 * 语音报通讯协议响应后的返回对象，包含【4】中不带buffer的普通值；包含【4】中的byte数组buffer，以便家里转换成具体响应bean对象
 */
public abstract class ResponseBean {
	
	/**响应码，可以以此判定该次请求是否成功*/
	public String responseCode;
	
	public String errorMsg;
}
