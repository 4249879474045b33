/*
 * Response bean for one card's bank and settlement information, nesting a single CardInfoBean in
 * object and printing it through the nested toString.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class CreditCardInfo extends BaseResponseBean implements Serializable{
    /**
     * Stays null until assigned, in which case toString prints object=null.
     */
    public CardInfoBean object;

    @Override
    public String toString() {
        return "CreditCardInfo{" +
                "object=" + object +
                '}';
    }

    /**
     * A separate type from the CardInfoBean nested in CreditCardListInfo even though the names
     * match; limits, fee and settleDays are text, so any arithmetic must parse them first.
     */
    public class CardInfoBean implements Serializable{
        public String bankCode;
        public String upperLimit;
        public String lowerLimit;
        public String fee;
        public String settleDays;
        public String bankName;
        public String hasIdentityCard;
        public String arrivalDate;
        public String isSupportCredit;

        @Override
        public String toString() {
            return "CardInfoBean{" +
                    "bankCode='" + bankCode + '\'' +
                    ", upperLimit='" + upperLimit + '\'' +
                    ", lowerLimit='" + lowerLimit + '\'' +
                    ", fee='" + fee + '\'' +
                    ", settleDays='" + settleDays + '\'' +
                    ", bankName='" + bankName + '\'' +
                    ", hasIdentityCard='" + hasIdentityCard + '\'' +
                    ", arrivalDate='" + arrivalDate + '\'' +
                    ", isSupportCredit='" + isSupportCredit + '\'' +
                    '}';
        }
    }
}
