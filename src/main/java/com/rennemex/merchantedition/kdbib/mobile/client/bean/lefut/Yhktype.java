/*
 * Holds the receiving bank name with a result code and message from a card-type check, and
 * toString prints all three.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 卡种验证Bean
 *
 */
public class Yhktype {
    public String receiverBankName;
    public String resultCode;
    public String resultMsg;

    @Override
    public String toString() {
        return "Yhktype [receiverBankName=" + receiverBankName + ", resultCode=" + resultCode + ", resultMsg=" + resultMsg + "]";
    }
}
