/*
 * Extends the RequestBean in this package, so split is "|". The payload is card data then business
 * type, for example "AB|3". Before setData it is "|0", because cardInfo starts empty. errRes is
 * kept out of both the payload and toString.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestNfcBean extends RequestBean {
	/**
	 * 卡片读卡数据
	 */
	private String cardInfo = "";
	/**
	 * 业务类型
	 */
	private int businessType;
	/**
	 * 卡片错误信息
	 */
	public String errRes;

	public RequestNfcBean() {

	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();
		body.append(cardInfo).append(split).append(businessType);
		return body.toString().getBytes();
	}

	public void setData(String cardInfo, int businessType) {
		this.businessType = businessType;
		this.cardInfo = cardInfo;
	}

	@Override
	public String toString() {
		return "RequestNfcBean [cardInfo=" + cardInfo + ", businessType="
				+ businessType + "]";
	}

}
