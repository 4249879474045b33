/*
 * Sends the province code set through setData as the whole field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestStateInfoBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String provinceCode;

	public RequestStateInfoBean() {

	}

	@Override
	public byte[] generateField4Data() {

		// A null provinceCode throws NullPointerException here.
		return provinceCode.toString().getBytes();

	}

	public void setData(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	@Override
	public String toString() {
		return "RequestStateInfoBean [provinceCode=" + provinceCode
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}

}
