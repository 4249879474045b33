/*
 * Carries registration data whose JSON form, produced by JsonPackager.generateRegistData, becomes
 * the field-4 payload, so setData or the public field must be set before generateField4Data runs.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.kdbib.mobile.client.message.JsonPackager;

public class RequestUserRegistBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	public RegistData registData;

	@Override
	public byte[] generateField4Data() {
		// The log line and the returned bytes each come from their own call to generateRegistData,
		// and the bytes use the platform default charset.
		AppConfig2.logInfo("regist data:" + JsonPackager.generateRegistData(registData).toString());
		return JsonPackager.generateRegistData(registData).toString()
				.getBytes();
	}

	public void setData(RegistData registData) {
		this.registData = registData;
	}

	@Override
	public String toString() {
		return "RequestUserRegistBean [registData=" + registData + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

}
