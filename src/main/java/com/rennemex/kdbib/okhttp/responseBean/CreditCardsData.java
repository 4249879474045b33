/*
 * One page of credit card activity listings, where pageNum names the page and creditCards holds
 * its entries with id, bank, prize, image and title text.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class CreditCardsData implements Serializable{
    /**
     * Kept as a string, so comparing or incrementing page numbers needs parsing first.
     */
    public String pageNum;
    public List<CreditCards> creditCards;

    @Override
    public String toString() {
        return "CreditCardsData{" +
                "pageNum='" + pageNum + '\'' +
                ", creditCards=" + creditCards +
                '}';
    }

    /**
     * isRecommend is text, not a boolean, so checks on it compare strings; as an inner class, each
     * entry keeps a reference to its CreditCardsData.
     */
    public class CreditCards implements Serializable{
        public String activityId;
        public String bankName;
        public String isRecommend;
        public String prizeName;
        public String smallImgUrl;
        public String title;

        @Override
        public String toString() {
            return "CreditCards{" +
                    "activityId='" + activityId + '\'' +
                    ", bankName='" + bankName + '\'' +
                    ", isRecommend='" + isRecommend + '\'' +
                    ", prizeName='" + prizeName + '\'' +
                    ", smallImgUrl='" + smallImgUrl + '\'' +
                    ", title='" + title + '\'' +
                    '}';
        }
    }

}
