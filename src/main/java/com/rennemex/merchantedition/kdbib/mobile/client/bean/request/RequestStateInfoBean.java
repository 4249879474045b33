/*
 * Request bean for looking up province and city codes; the province code given to setData becomes
 * the raw field-4 payload, which the later bank queries rely on.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;

/**
 * 
 * 查询省份城市对应的代码，用于后续查询银行信息 请求bean
 * 
 */
public class RequestStateInfoBean extends RequestBean {

	private String provinceCode;

	@Override
	public byte[] generateField4Data() {
		// setData must run first with a non-null code, because toString is called on the field;
		// the bytes use the platform default charset.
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
