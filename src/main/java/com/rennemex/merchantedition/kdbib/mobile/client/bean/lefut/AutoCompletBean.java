/*
 * Holds one payee suggestion: name, bank card and bank name. The fields are public and are also
 * wrapped in getters and setters, so both routes read and write the same storage with no checks.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 自动完成收款人信息VO
 */
public class AutoCompletBean {
    public String receiverName;
    public String receiverBankCard;
    public String receiverBankName;

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverBankCard() {
        return receiverBankCard;
    }

    public void setReceiverBankCard(String receiverBankCard) {
        this.receiverBankCard = receiverBankCard;
    }

    public String getReceiverBankName() {
        return receiverBankName;
    }

    public void setReceiverBankName(String receiverBankName) {
        this.receiverBankName = receiverBankName;
    }

    /**
     * Prints all three fields, including the full receiverBankCard value, so any log of this
     * object shows the card string as stored.
     */
    @Override
    public String toString() {
        return "AutoCompletBean [receiverName=" + receiverName
                + ", receiverBankCard=" + receiverBankCard
                + ", receiverBankName=" + receiverBankName + "]";
    }


}
