/*
 * Builds a login payload of user name and password joined by a literal pipe. The customer number
 * is stored alongside them but is not part of this payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import com.rennemex.kdbib.AppConfig2;

public class RequestLefuTongLoginBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String userName, password,customer_num;

	public RequestLefuTongLoginBean() {
	}

	@Override
	public byte[] generateField4Data() {
		StringBuffer body = new StringBuffer();
		body.append(userName);
		body.append("|");
		body.append(password);
		// Writes the user name to the app log each time the payload is built.
		AppConfig2.logInfo("SBBBBBBBB--"+userName);
		return body.toString().getBytes();
	}

	public void setData(String userName, String password,String customer_num) {
		this.userName = userName;
		this.password = password;
		this.customer_num = customer_num;
	}

	@Override
	public String toString() {
		// Password, loginKey and macKey are shown as *** so that this string carries no secret
		// values.
		return "RequestLefuTongLoginBean [userName=" + userName
				+ ", password=***"
				+ ", customer_num=" + customer_num
				+ " field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=***"
				+ ", macKey=***]";
	}

	/**
	 * customer_num can also be set by the three-argument setData. This getter returns whichever
	 * value was set last.
	 */
	public String getCustomer_num() {
		return customer_num;
	}

	public void setCustomer_num(String customer_num) {
		this.customer_num = customer_num;
	}
}
