/*
 * Holds a result code and message pair; toString prints both fields.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class TYResult {

	/**
	 * 返回码
	 */
	public String resultCode;

	/**
	 * 返回信息
	 */
	public String resultMsg;

	@Override
	public String toString() {
		return "TYResult [resultCode=" + resultCode + ", resultMsg="
				+ resultMsg + "]";
	}

}
