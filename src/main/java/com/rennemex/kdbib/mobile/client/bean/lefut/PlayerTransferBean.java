/*
 * Holds a result code and message; toString prints both.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class PlayerTransferBean {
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
		return "PlayerTransferBean [resultCode=" + resultCode
				+ ", resultMsg=" + resultMsg + "]";
	}
	
}
