/*
 * Request bean that carries an already built 8583 message as its field-4 payload, plus an external
 * order number and customer code sent separately through getField6Data or, as JSON,
 * getField6JsonData. One of the setData overloads must run before generateField4Data, which
 * returns the stored array itself.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.Field6Bean;

import java.util.Arrays;

/**
 * 
 * 提交8583报文 请求bean
 * 
 */
public class RequestTransBean extends RequestBean {

	private byte[] msg8583;
	private String extOrderNo;
	private String customerCode;

	private Field6Bean field6Bean;

	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	/**
	 * Copies the order number and customer code from field6Bean only when that field is already
	 * non-null; otherwise the earlier values stay as they were.
	 */
	public void setData(byte[] msg8583) {
		this.msg8583 = msg8583;
		this.field6Bean = field6Bean;

		if (null != field6Bean) {
			extOrderNo = field6Bean.getExtOrderNo();
			customerCode = field6Bean.getCustomerCode();
		}
	}

	/**
	 * Empty or null parts become N, so the result always has two pipe-separated parts: order A1
	 * with no customer code gives A1|N.
	 */
	public String getField6Data() {
		return new StringBuffer()
				.append(TextUtils.isEmpty(extOrderNo) ? "N" : extOrderNo)
				.append("|")
				.append(TextUtils.isEmpty(customerCode) ? "N" : customerCode)
				.toString();
	}

	/**
	 * 获得field6的Json数据
	 */
	public String getField6JsonData() {
		// Serializes the whole Field6Bean rather than the two copied strings, so its content can
		// differ from getField6Data.
		Gson gson = new Gson();
		return gson.toJson(field6Bean);
	}

	/**
	 * Sets all three values directly and leaves field6Bean untouched.
	 */
	public void setData(byte[] msg8583, String extOrderNo, String customerCode) {
		this.msg8583 = msg8583;
		this.customerCode = customerCode;
		this.extOrderNo = extOrderNo;
	}

	@Override
	public String toString() {
		// Prints only the message bytes, as decimal values, and the order number.
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583)
				+ ", extOrderNo=" + extOrderNo + "]";
	}

}
