/*
 * Sends one terminal code as the whole field 4 payload, encoded with the platform default charset.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestBindCCBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String terminalCode;

	public RequestBindCCBean() {
	}

	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException if setData was not called first.
		return terminalCode.getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

}
