/*
 * Carries a raw msg8583 byte array, and toString renders it through Arrays.toString as signed
 * decimal values, giving "null" when unset.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseSignPicBean extends ResponseBean{
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
