/*
 * Sends raw signature image bytes as the payload. businessType is stored but not sent.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestNfcSignBean extends RequestBean {
	/**
	 * 签名图片
	 */
	private byte[] signPicData;
	/**
	 * 业务类型
	 */
	private int businessType;

	public RequestNfcSignBean() {

	}

	@Override
	public byte[] generateField4Data() {
		// Returns the caller's array itself rather than a copy, and returns null before setData.
		return signPicData;
	}

	public void setData(byte[] signPicData, int businessType) {
		this.businessType = businessType;
		this.signPicData = signPicData;
	}

}
