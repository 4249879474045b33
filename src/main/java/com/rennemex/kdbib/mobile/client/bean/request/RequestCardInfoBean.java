/*
 * Builds a card lookup payload from a card number and an integer business type, joined by the
 * inherited split separator.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestCardInfoBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	/**
	 * 卡号
	 */
	private String bankcardNo;
	/**
	 * 业务类型
	 */
	private int businessType;

	public RequestCardInfoBean() {
	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();

		// businessType is written as decimal text and is 0 before setData. A null card number is
		// written as "null".
		body.append(bankcardNo).append(split).append(businessType);

		return body.toString().getBytes();

	}

	/**
	 * Both values must be set before generateField4Data is called, or the defaults are sent.
	 */
	public void setData(String bankcardNo, int businessType) {
		this.bankcardNo = bankcardNo;
		this.businessType = businessType;
	}

	@Override
	public String toString() {
		return "RequestCardInfoBean [bankcardNo=" + bankcardNo
				+ ", businessType=" + businessType + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
