/*
 * Plain serializable holder of six card and holder fields, the same names found in
 * CreditCardListInfo.CardInfoBean, with a toString that quotes each value.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class CreditInfoForUpLoad implements Serializable{
    public String bankCardNo;
    public String bankCode;
    public String idNoSuffixSix;
    public String holderName;
    public String bankName;
    public String hasIdentityCard;

    @Override
    public String toString() {
        // Nulls print as 'null', e.g. holderName='null'.
        return "CreditInfoForUpLoad{" +
                "bankCardNo='" + bankCardNo + '\'' +
                ", bankCode='" + bankCode + '\'' +
                ", idNoSuffixSix='" + idNoSuffixSix + '\'' +
                ", holderName='" + holderName + '\'' +
                ", bankName='" + bankName + '\'' +
                ", hasIdentityCard='" + hasIdentityCard + '\'' +
                '}';
    }
}
