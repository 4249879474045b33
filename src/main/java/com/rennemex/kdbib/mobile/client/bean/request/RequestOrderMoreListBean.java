/*
 * Builds a payload of order ID then terminal code, joined by a literal pipe. For example, "77" and
 * "T1" give "77|T1". setData must provide both values.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestOrderMoreListBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String orderId,terminalCode;

	public RequestOrderMoreListBean() {
	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();
		// A null value is written as the text "null" rather than throwing.
		body.append(orderId).append("|").append(terminalCode);
		return body.toString().getBytes();
	}

	public void setData(String orderId,String terminalCode) {
		this.orderId = orderId;
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderMoreListBean [orderId=" + orderId + ", terminalCode=" + terminalCode + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

}
