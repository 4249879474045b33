/*
 * Carries the merchant's settlement card as eight strings, each with a getter and none with a
 * setter, so the values are set only by whatever fills the fields directly.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The settlement card of the merchant.
 */
public class MySettleCardBean implements Serializable {
    private String cardId;
    private String cardNo;
    private String cardType;
    private String bankName;
    private String issuer;
    private String accountName;
    private String area;
    private String branchBank;

    public String getCardId() {
        return cardId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public String getBankName() {
        return bankName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getArea() {
        return area;
    }

    public String getBranchBank() {
        return branchBank;
    }

    @Override
    public String toString() {
        // Only cardId, cardNo, bankName and issuer go into the text; cardType, accountName, area
        // and branchBank are left out.
        return "MySettleCardBean{cardId='" + cardId + "', cardNo='" + cardNo + "', bankName='" + bankName + "', issuer='" + issuer + "'}";
    }
}
