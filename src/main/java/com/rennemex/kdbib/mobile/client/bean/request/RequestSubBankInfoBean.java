/*
 * Builds a branch lookup payload of bank name, bank code and area code, joined by literal pipes.
 * For example, "X", "01" and "22" give "X|01|22". A value left unset is written as "null".
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestSubBankInfoBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	private String bankName;
	private String bankCode;
	private String areaCode;

	public RequestSubBankInfoBean() {

	}

	@Override
	public byte[] generateField4Data() {

		StringBuffer body = new StringBuffer();
		body.append(bankName).append("|").append(bankCode)
				.append("|").append(areaCode);
		return body.toString().getBytes();

	}

	public void setData(String bankName, String bankCode, String areaCode) {
		this.bankName = bankName;
		this.bankCode = bankCode;
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "RequestSubBankInfoBean [bankName=" + bankName
				+ ", bankCode=" + bankCode + ", areaCode="
				+ areaCode + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}

}
