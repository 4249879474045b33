/*
 * Carries a prebuilt 8583 message as the field 4 payload and keeps signing details for a separate
 * extra-data string. The four-argument setData fills every value. The two-argument form leaves the
 * amount and customer code as they were. getExtData joins purchase time, amount and customer code
 * with pipes.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import android.text.TextUtils;

import java.util.Arrays;

public class RequestSignPicBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	/**
	 * 8583结构域体
	 */
	private byte[] msg8583;
	/**
	 * 签名时间
	 */
	private String purchaseTime;
	private String currAmount;
	private String customerCode;

	@Override
	public byte[] generateField4Data() {
		// Returns the stored array itself, or null before setData.
		return msg8583;
	}

	public void setData(byte[] msg8583,String purchaseTime,String currAmount,String customerCode) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
		this.currAmount = currAmount;
		this.customerCode = customerCode;
	}
	public void setData(byte[] msg8583,String purchaseTime) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
	}

	public String getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * Gets ext data.
	 *
	 * @return the ext data
	 */
	public String getExtData() {
		// Null or empty parts become "N". For example, time "1530", no amount and customer "C9"
		// give "1530|N|C9".
		StringBuffer sb = new StringBuffer();
		sb.append(TextUtils.isEmpty(purchaseTime) ? "N":purchaseTime).append("|")
				.append(TextUtils.isEmpty(currAmount) ? "N":currAmount).append("|")
				.append(TextUtils.isEmpty(customerCode) ? "N":customerCode);
		return sb.toString();
	}

	@Override
	public String toString() {
		return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", purchaseTime=" + purchaseTime + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
