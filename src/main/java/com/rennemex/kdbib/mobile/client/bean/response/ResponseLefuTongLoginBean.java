/*
 * Holds the login reply's account and key values as public strings, and toString prints
 * customerNo, operatorCode and the three keys but leaves out ot and pk, so those two never appear
 * in its output.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseLefuTongLoginBean extends ResponseBean {
	public String customerNo;//乐福通账号
	public String operatorCode;
	public String lefuTongLoginKey;//LefuTongLoginKey
	public String loginKey;//LoginKey
	public String macKey;//MAC密钥
	public String ot;
	public String pk;
	
	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}

}
