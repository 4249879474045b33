/*
 * Holds one bank's details from a response in read-only strings, including its fee, lower and
 * upper limits and arrival date, all kept as text rather than numbers. Being Serializable, it can
 * travel in an Intent or a Bundle.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * A bank that the service takes cards of, with its fee and limits.
 */
public class BankInfoBean implements Serializable {
    private String bankCode;
    private String bankName;
    private String agencyName;
    private String providerCode;
    /**
     * The fee and both limits are strings, so any comparison or arithmetic needs the caller to
     * parse them and to handle null or non-numeric text.
     */
    private String fee;
    private String upperLimit;
    private String lowerLimit;
    private String arrivalDate;
    private String hasIdentityCard;

    public String getBankCode() {
        return bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public String getFee() {
        return fee;
    }

    public String getUpperLimit() {
        return upperLimit;
    }

    public String getLowerLimit() {
        return lowerLimit;
    }

    public String getArrivalDate() {
        return arrivalDate;
    }

    public String getHasIdentityCard() {
        return hasIdentityCard;
    }

    @Override
    public String toString() {
        // Shows only four fields; providerCode, the limits, arrivalDate and hasIdentityCard are
        // left out of the text.
        return "BankInfoBean{bankCode='" + bankCode + "', bankName='" + bankName + "', agencyName='" + agencyName + "', fee='" + fee + "'}";
    }
}
