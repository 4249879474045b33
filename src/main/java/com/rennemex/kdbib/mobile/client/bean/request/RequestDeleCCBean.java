/*
 * Builds a two-part payload, terminal code first and then credit number, joined by the inherited
 * split separator. setData supplies both values.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestDeleCCBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String terminalCode, creditNo;

	public RequestDeleCCBean() {
	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();

		// Null values become the literal text "null" instead of throwing.
		body.append(terminalCode).append(split).append(creditNo);

		return body.toString().getBytes();

	}

	public void setData(String terminalCode, String creditNo) {
		this.terminalCode = terminalCode;
		this.creditNo = creditNo;
	}

	@Override
	public String toString() {
		// The session and key fields are left out of this string.
		return "RequestRpHistoryBean [terminalCode=" + terminalCode
				+ ", creditNo=" + creditNo + "]";
	}
}
