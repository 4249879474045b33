/*
 * Callback contract for NFC card reading: it reports command responses, raw offline bytes, parsed
 * bank card info and error text.
 */
package com.rennemex.kdbib.mobile.nfc;

import com.rennemex.merchantedition.kdbib.mobile.nfc.BankCard;

/**
 * NFC寻卡 数据回调给app
 *
 */
public interface HandByDataListerner extends com.rennemex.merchantedition.kdbib.mobile.nfc.HandByDataListerner {
	/**
	 * 发送指令后的回传值
	 */
	public abstract void responseFromCMD(String str);

	public abstract void onReciveDataOffline(byte[] S);

	/**
	 * 回调实体封装的信息
	 */
	public abstract void onReciveBankDataOffline(
			BankCard.BankCardInfo data);

	/**
	 * HandshakeDeck leaves this empty, so errors are dropped there.
	 */
	public abstract void onError(String error);
}
