/*
 * Holds a result code and a message; toString prints both, and a null field appears as the text
 * null.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 转账结果
 */
public class PlayerTransferBean {
    public String resultCode;
    public String resultMsg;

    @Override
    public String toString() {
        return "PlayerTransferBean [resultCode=" + resultCode + ", resultMsg="
                + resultMsg + "]";
    }

}
