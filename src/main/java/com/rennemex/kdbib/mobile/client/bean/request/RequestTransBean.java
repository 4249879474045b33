/*
 * Carries an 8583 message as the field 4 payload, plus an external order number and customer code
 * that form a separate field 6 string. The three-argument setData sets all three values.
 * getField6Data joins the two strings with a pipe, using "N" for empty. getField6JsonData
 * serialises the held Field6Bean with Gson.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.rennemex.kdbib.mobile.iso8583.Field6Bean;

import java.util.Arrays;

public class RequestTransBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	/**
	 * 8583结构域体
	 */
	private byte[] msg8583;
	/**
	 * 第三方交易单号
	 */
	private String extOrderNo;

	private Field6Bean field6Bean;

	/**
	 * 客户号
	 */
	private String customerCode;

	public RequestTransBean() {

	}

	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	public void setData(byte[] msg8583) {
		this.msg8583 = msg8583;
		this.field6Bean = field6Bean;
		// When a Field6Bean is held, its order number and customer code overwrite the values from
		// any earlier call.
		if (field6Bean != null) {
			this.extOrderNo = field6Bean.getExtOrderNo();
			this.customerCode = field6Bean.getCustomerCode();
		}
	}

	public String getField6Data() {
		StringBuffer sb = new StringBuffer();
		// For example, order "A1" and a null customer code give "A1|N".
		sb.append(TextUtils.isEmpty(extOrderNo) ? "N" : extOrderNo).append("|")
				.append(TextUtils.isEmpty(customerCode) ? "N" : customerCode);
		return sb.toString();
	}

	public String getField6JsonData() {
		Gson gson = new Gson();
		// Gson returns the text "null" when no Field6Bean is held.
		return gson.toJson(field6Bean);
	}

	public void setData(byte[] msg8583, String extOrderNo, String customerCode) {
		this.msg8583 = msg8583;
		this.customerCode = customerCode;
		this.extOrderNo = extOrderNo;
	}

	@Override
	public String toString() {
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583)
				+ ", extOrderNo=" + extOrderNo + "]";
	}

}
