/*
 * Holds the merchant data of the mine page as plain strings read only through getters. It extends
 * BaseResponseBean, so whatever that class carries comes along with these fields. Nothing in this
 * class sets a field, so every value comes only from whatever fills the fields directly.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The merchant data that the "mine" page shows: holder, ID, phone and settlement card.
 */
public class MinePageDataBean extends BaseResponseBean {
    private String name;
    private String certNo;
    private String phone;
    private String isFormal;
    private String cardId;
    private String cardNo;
    private String cardType;
    private String bankName;
    private String bankAccountName;
    private String issuer;

    public String getName() {
        return name;
    }

    public String getCertNo() {
        return certNo;
    }

    public String getPhone() {
        return phone;
    }

    public String getIsFormal() {
        return isFormal;
    }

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

    public String getBankAccountName() {
        return bankAccountName;
    }

    public String getIssuer() {
        return issuer;
    }
}
