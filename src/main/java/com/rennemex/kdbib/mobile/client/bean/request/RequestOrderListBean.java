/*
 * Sends a single terminal code as the entire field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestOrderListBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String terminalCode;

	public RequestOrderListBean() {
	}

	@Override
	public byte[] generateField4Data() {
		// toString on a String returns the same string. A null terminalCode throws
		// NullPointerException here.
		return terminalCode.toString().getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderListBean [terminalCode=" + terminalCode + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

}
