/*
 * Response bean holding a list of saved cards, each a CardInfoBean with bank, holder, billing and
 * reminder fields. toString prints the list by calling each element's toString in turn.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class CreditCardListInfo extends BaseResponseBean{
    /**
     * May be null; an empty list prints as object=[] while null prints object=null.
     */
    public List<CardInfoBean> object;

    @Override
    public String toString() {
        return "CreditCardListInfo{" +
                "object=" + object +
                '}';
    }

    /**
     * Unlike the same-named class in CreditCardInfo, it adds holder, card number, ID suffix, bill
     * and due dates and a remind flag, and has no isSupportCredit; the two types cannot be
     * assigned to each other.
     */
    public class CardInfoBean implements Serializable {
        public String bankCode;
        public String upperLimit;
        public String lowerLimit;
        public String fee;
        public String settleDays;
        public String bankName;
        public String holderName;
        public String bankCardNo;
        public String hasIdentityCard;
        public String idNoSuffixSix;
        public String billDate;
        public String paymentDueDate;
        public String isRemind;
        public String arrivalDate;

        @Override
        public String toString() {
            // Every value is quoted, so a missing billDate shows as billDate='null'.
            return "CardInfoBean{" +
                    "bankCode='" + bankCode + '\'' +
                    ", upperLimit='" + upperLimit + '\'' +
                    ", lowerLimit='" + lowerLimit + '\'' +
                    ", fee='" + fee + '\'' +
                    ", settleDays='" + settleDays + '\'' +
                    ", bankName='" + bankName + '\'' +
                    ", holderName='" + holderName + '\'' +
                    ", bankCardNo='" + bankCardNo + '\'' +
                    ", hasIdentityCard='" + hasIdentityCard + '\'' +
                    ", idNoSuffixSix='" + idNoSuffixSix + '\'' +
                    ", billDate='" + billDate + '\'' +
                    ", paymentDueDate='" + paymentDueDate + '\'' +
                    ", isRemind='" + isRemind + '\'' +
                    ", arrivalDate='" + arrivalDate + '\'' +
                    '}';
        }
    }
}
