/*
 * Sends the password set through setData as the whole field 4 payload, encoded with the platform
 * default charset.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestCheckLoginPwdBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String pwd;

	public RequestCheckLoginPwdBean() {

	}

	@Override
	public byte[] generateField4Data() {

		// A null pwd throws NullPointerException, so setData must come first.
		return pwd.toString().getBytes();

	}

	public void setData(String pwd) {
		this.pwd = pwd;
	}

	@Override
	public String toString() {
		return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
