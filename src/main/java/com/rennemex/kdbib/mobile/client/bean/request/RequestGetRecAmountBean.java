/*
 * Builds a mobile top-up payload of the mobile number, a pipe, then the recharge amount. For
 * example, "123" and "50" give "123|50".
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestGetRecAmountBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	/**
	 * 手机号码
	 */
	private String mobileNum;
	/**
	 * 充值金额
	 */
	private String rechargeAmount;

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();
		// Uses a literal "|" rather than the inherited split field, so this payload does not
		// follow split.
		body.append(mobileNum).append("|").append(rechargeAmount);
		return body.toString().getBytes();

	}

	public void setData(String mobileNum, String rechargeAmount) {
		this.mobileNum = mobileNum;
		this.rechargeAmount = rechargeAmount;
	}

	@Override
	public String toString() {
		return "RequestGetRecAmountBean [mobileNum=" + mobileNum
				+ ", rechargeAmount=" + rechargeAmount + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
