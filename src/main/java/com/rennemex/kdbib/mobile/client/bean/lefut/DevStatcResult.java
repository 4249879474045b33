/*
 * Holds a reply's result code and error message, both as strings.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class DevStatcResult{
	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 返回信息
	 */
	public String errMsg;
}
