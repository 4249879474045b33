/*
 * Pairs a bank name with its bank code; toString prints both fields.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class KJCardVO {
	/**
	 * 银行名称
	 */
	public String bankName;
	/**
	 * 银行编号
	 */
	public String bankCode;
	@Override
	public String toString() {
		return "KJCardVO [bankName=" + bankName + ", bankCode=" + bankCode
				+ "]";
	}
}
