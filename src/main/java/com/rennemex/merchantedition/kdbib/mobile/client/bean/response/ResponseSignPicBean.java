/*
 * Response bean that returns an 8583 message as raw bytes; toString prints each byte as a decimal
 * value, followed by the inherited code and message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

/**
 * 
 * 获取签名图片 应答Bean
 */
public class ResponseSignPicBean extends ResponseBean {

	/*
	 * 8583报文
	 */
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
