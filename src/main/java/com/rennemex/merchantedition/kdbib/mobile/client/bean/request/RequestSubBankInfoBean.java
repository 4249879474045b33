/*
 * Request bean for querying bank branches: setData stores bank name, bank code and area code, and
 * generateField4Data joins them with pipes into the field-4 payload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;

/**
 * 
 * 查询银行支行信息 请求bean
 * 
 */
public class RequestSubBankInfoBean extends RequestBean {

	private String bankName;
	private String bankCode;
	private String areaCode;

	@Override
	public byte[] generateField4Data() {
		// The order is fixed as name|code|area; a null field is appended as the text null, so both
		// separators are always present.
		return new StringBuffer().append(bankName).append("|").append(bankCode)
				.append("|").append(areaCode).toString().getBytes();
	}

	public void setData(String bankName, String bankCode, String areaCode) {
		this.bankName = bankName;
		this.bankCode = bankCode;
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "RequestSubBankInfoBean [bankName=" + bankName + ", bankCode="
				+ bankCode + ", areaCode=" + areaCode + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
