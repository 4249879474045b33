/*
 * Plain holder for a result code, message and value; unlike the other response beans here it
 * extends no base class.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

public class ResponseKcBean {

	public String resultCode;
	public String resultMsg;
	public String resultValue;
}
