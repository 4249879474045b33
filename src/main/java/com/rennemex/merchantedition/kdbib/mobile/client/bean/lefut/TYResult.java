/*
 * Holds a result code and message, and toString prints both.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class TYResult {
    public String resultCode;
    public String resultMsg;

    @Override
    public String toString() {
        return "TYResult [resultCode=" + resultCode + ", resultMsg=" + resultMsg + "]";
    }

}
