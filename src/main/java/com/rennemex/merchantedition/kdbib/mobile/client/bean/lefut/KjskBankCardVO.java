/*
 * Holds card holder and card fields as Strings, including certNo, CVN2, expiry month and expiry
 * year. It implements Android Parcelable, and describeContents returns 0, which tells Android the
 * parcel holds no file descriptors.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 快捷支付 绑卡回调界面银行卡实体类
 */
public class KjskBankCardVO implements Parcelable{

	public String payerName;
	public String certNo;
	public String bankCode;
	public String bankTypeNum;
	public String ebankCardNo;
	public String CVN2;
	public String expireMonth;
	public String expireYear;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
