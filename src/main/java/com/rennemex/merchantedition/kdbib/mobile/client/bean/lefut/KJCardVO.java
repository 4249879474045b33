/*
 * Holds a bank name and a bank code; toString prints both on one line.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 *快捷支付卡列表
 */
public class KJCardVO {
    public String bankName;
    public String bankCode;

    @Override
    public String toString() {
        return "KJCardVO [bankName=" + bankName + ", bankCode="
                + bankCode + "]";
    }

}
