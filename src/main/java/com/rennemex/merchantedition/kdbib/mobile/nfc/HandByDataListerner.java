/*
 * Declares callbacks for a command response string, an error message, bank card info, or raw
 * bytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.nfc;

public interface HandByDataListerner {
    void responseFromCMD(String data);
    void onError(String error);
    void onReciveBankDataOffline(BankCard.BankCardInfo info);
    void onReciveDataOffline(byte[] data);
}
