/*
 * Holds a result code, a message and the name of the account's bank.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class Yhktype{
	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 返回信息
	 */
	public String resultMsg;
	/**开户银行
	 * 
	 */
	public String receiverBankName;
	
	@Override
	public String toString() {
		// Prints the bank name first, then the code and the message.
		return "Yhktype [receiverBankName=" + receiverBankName
				+ ", resultCode=" + resultCode + ", resultMsg=" + resultMsg
				+ "]";
	}
}
