/*
 * Response bean for staff login, holding the customer number, operator code, login keys, MAC key
 * and the pk and ot strings as public fields. Its toString leaves out pk and ot.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 登录职员 应答bean
 * 
 */
public class ResponseLefuTongLoginBean extends ResponseBean {

	public String customerNo;
	public String operatorCode;
	public String lefuTongLoginKey;
	public String loginKey;
	public String macKey;
	public String pk;
	public String ot;

	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode
				+ ", lefuTongLoginKey=" + lefuTongLoginKey
				+ ", loginKey=" + loginKey + ", macKey=" + macKey
				+ "]";
	}
}
