/*
 * Holds the merchant's account holder and card data as strings with getters only. Flags such as
 * isSupport and modifyIndentityFlag stay text, so callers compare them as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The account holder and settlement card data of the merchant.
 */
public class UserInfoBean implements Serializable {
    private String accountName;
    private String idNo;
    private String agencyName;
    /**
     * The card number is named bankNum here, unlike cardNo in the other card beans of this
     * package.
     */
    private String bankNum;
    private String cardType;
    private String isSupport;
    private String modifyIndentityFlag;

    public String getAccountName() {
        return accountName;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getBankNum() {
        return bankNum;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIsSupport() {
        return isSupport;
    }

    public String getModifyIndentityFlag() {
        return modifyIndentityFlag;
    }
}
