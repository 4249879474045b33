/*
 * Sends the phone number set through setData as the complete field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestSMSVerifyCodeBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String phoneNo;

	public RequestSMSVerifyCodeBean() {

	}

	@Override
	public byte[] generateField4Data() {

		// A null phoneNo throws NullPointerException, so setData must come first.
		return phoneNo.toString().getBytes();

	}

	public void setData(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	@Override
	public String toString() {
		return "RequestSMSVerifyCodeBean [phoneNo=" + phoneNo + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

}
