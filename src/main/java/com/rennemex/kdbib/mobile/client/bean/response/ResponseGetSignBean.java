/*
 * Carries the signature picture as raw bytes, and toString prints every byte through
 * Arrays.toString, which gives "null" when signpic is unset.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseGetSignBean extends ResponseBean{
	public byte[] signpic;

	@Override
	public String toString() {
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signpic)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
