/*
 * Carries one credit card's identifying and limit details, set all at once by its only constructor
 * and printed by toString.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class CreditCardBean extends BaseResponseBean implements Serializable{
    public String cardNo;
    public String bankName;
    public String userName;
    public String bankFlag;
    public String maxReyPayAmount;

    /**
     * Declaring this constructor removes the default no-argument one, so callers must pass all
     * five values in this order; null arguments are stored as given.
     */
    public CreditCardBean(String cardNo, String bankName, String userName, String bankFlag, String maxReyPayAmount) {
        this.cardNo = cardNo;
        this.bankName = bankName;
        this.userName = userName;
        this.bankFlag = bankFlag;
        this.maxReyPayAmount = maxReyPayAmount;
    }

    @Override
    public String toString() {
        return "CreditCardBean{" +
                "cardNo='" + cardNo + '\'' +
                ", bankName='" + bankName + '\'' +
                ", userName='" + userName + '\'' +
                ", bankFlag='" + bankFlag + '\'' +
                ", maxReyPayAmount='" + maxReyPayAmount + '\'' +
                '}';
    }
}
