/*
 * Describes one bank entry with five string fields, a provider code, card type, agency name, bank
 * number and a support flag, each behind a getter and setter, along with a toString that quotes
 * every value.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class RegistBankInfo implements Serializable {

    private String providerCode;
    private String cardType;
    private String agencyName;
    private String bankNum;
    /**
     * This is a String rather than a boolean, so callers compare its text and must treat null as
     * its own case.
     */
    private String isSupport;

    public String getProviderCode() {
        return providerCode;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public String getBankNum() {
        return bankNum;
    }

    public void setBankNum(String bankNum) {
        this.bankNum = bankNum;
    }

    public String getIsSupport() {
        return isSupport;
    }

    public void setIsSupport(String isSupport) {
        this.isSupport = isSupport;
    }

    @Override
    public String toString() {
        // A null field prints as 'null' in quotes, e.g. isSupport='null', the same as a field
        // holding the word null.
        return "RegistBankInfo{" +
                "providerCode='" + providerCode + '\'' +
                ", cardType='" + cardType + '\'' +
                ", agencyName='" + agencyName + '\'' +
                ", bankNum='" + bankNum + '\'' +
                ", isSupport='" + isSupport + '\'' +
                '}';
    }

}
