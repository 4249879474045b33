/*
 * Request bean for the parameter update: setData stores a serial number and an update flag, which
 * generateField4Data sends as sn|updateFlag.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;

/**
 * 
 * 更新参数 请求bean
 * 
 */
public class RequestUpdateParamBean extends RequestBean {

	private String sn;
	private String updateFlag;

	@Override
	public byte[] generateField4Data() {
		// A null part is appended as the text null, so the pipe is always present; the bytes use
		// the platform default charset.
		return new StringBuffer().append(sn).append("|").append(updateFlag)
				.toString().getBytes();
	}

	public void setData(String sn, String updateFlag) {
		this.sn = sn;
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
				+ updateFlag + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}

}
