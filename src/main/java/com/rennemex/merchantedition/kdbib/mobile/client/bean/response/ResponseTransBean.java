/*
 * Response bean carrying the answering 8583 message as raw bytes; toString prints only those
 * bytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

/**
 * 
 * 提交8583报文 应答Bean
 * 
 */
public class ResponseTransBean extends ResponseBean {

	/*
	 * 8583报文
	 */
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}

}
