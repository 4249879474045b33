/*
 * Builds a payload of terminal code then batch number, joined by a literal pipe. For example, "T1"
 * and "000012" give "T1|000012".
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestOrderSettleListBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String terminalCode,batchNo;

	public RequestOrderSettleListBean() {
	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();
		// Terminal code comes first here, whereas RequestOrderMoreListBean puts the order ID
		// first.
		body.append(terminalCode).append("|").append(batchNo);
		return body.toString().getBytes();
	}

	public void setData(String terminalCode,String batchNo) {
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode + ", batchNo=" + batchNo + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

}
