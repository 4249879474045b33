/*
 * Holds a device serial number set through setData and sends it alone, as bytes, as the field 4
 * payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestBindDeviceBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	private String sn;

	public RequestBindDeviceBean() {

	}

	@Override
	public byte[] generateField4Data() {

		// sn must be set first, because a null value throws NullPointerException here.
		return sn.toString().getBytes();

	}

	public void setData(String sn) {
		this.sn = sn;
	}

	@Override
	public String toString() {
		return "RequestBindDeviceBean [sn=" + sn + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
