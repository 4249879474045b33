/*
 * Standalone result holder that does not extend ResponseBean and has three public strings.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

public class ResponseKcBean {

	public String resultCode;
	public String resultMsg;
	public String resultValue;//查询结果

}
