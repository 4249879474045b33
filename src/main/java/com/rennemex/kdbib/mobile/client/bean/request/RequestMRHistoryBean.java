/*
 * Sends the terminal code set through setData as the whole field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestMRHistoryBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String terminalCode;

	public RequestMRHistoryBean() {
	}

	@Override
	public byte[] generateField4Data() {
		// A null terminalCode throws NullPointerException here.
		return terminalCode.getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestRpHistoryBean [terminalCode=" + terminalCode + "]";
	}
}
