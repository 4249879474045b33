/*
 * Holds a reply's return key and return message, both as strings.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class FindUsrNameResult{
	/**
	 * 返回码
	 */
	public String returnKey;
	/**
	 * 返回信息
	 */
	public String returnMsg;
}
