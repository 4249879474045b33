/*
 * Holds bank card details (type, number, ID number, expiry month and year, holder name, CVN2 and
 * bank code), all as strings, and declares Android's Parcelable.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import android.os.Parcel;
import android.os.Parcelable;

public class KjskBankCardVO implements Parcelable {
	/**
	 * 0借记卡，1 贷记卡 2银行存折
	 */
	public String bankTypeNum;
	/**
	 * 银行卡号
	 */
	public String ebankCardNo;
	/**
	 * 身份证
	 */
	public String certNo;
	/**
	 * 有效期 月
	 */
	public String expireMonth;
	/**
	 * 有效期 年
	 */
	public String expireYear;
	/**
	 * 开户名
	 */
	public String payerName;
	/**
	 * cvr
	 */
	public String CVN2;

	public String bankCode;

	@Override
	public int describeContents() {
		// Zero means the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
