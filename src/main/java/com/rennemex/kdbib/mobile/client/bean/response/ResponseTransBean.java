/*
 * Carries a raw msg8583 byte array, and toString prints only those bytes, not the inherited status
 * fields.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseTransBean extends ResponseBean{
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}

}
