/*
 * Response bean for fetching a signature image held as raw bytes; toString prints every byte as a
 * decimal list along with the inherited code and message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

/**
 * 
 * 获取签名图片 应答Bean
 * 
 */
public class ResponseGetSignBean extends ResponseBean {

	/*
	 * 签名图片
	 */
	public byte[] signpic;

	@Override
	public String toString() {
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signpic)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
