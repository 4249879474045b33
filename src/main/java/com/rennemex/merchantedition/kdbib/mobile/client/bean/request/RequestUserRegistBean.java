/*
 * Request bean for user registration: setData keeps a RegistData, and generateField4Data turns it
 * into JSON through JsonPackager and returns those bytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonPackager;

/**
 * 
 * 用户注册 请求bean
 * 
 */
public class RequestUserRegistBean extends RequestBean {

	/**
	 * Public, so callers can set it directly as well as through setData.
	 */
	public RegistData registData;

	@Override
	public byte[] generateField4Data() {
		// 获得要填入data字段的Json数据
		AppConfig2.logInfo("regist data:" + JsonPackager.generateRegistData(registData)
				.toString());
		// The JSON is generated twice, once for the log line above and again here, so every call
		// writes the full registration data to the log.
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
