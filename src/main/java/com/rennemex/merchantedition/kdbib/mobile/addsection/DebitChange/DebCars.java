/*
 * Plain card record whose public string fields are read directly by the adapters and the activity.
 * toString prints every field, in an order different from the declarations.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

public class DebCars {
    /**
     * "OPEN" is shown as a corporate account and hides the change label; any other value counts as
     * private.
     */
    public String accountType;
    public String areaCode;
    public String bankName;
    public String bankNo;
    /**
     * The displays need at least four characters, since they cut out the first and last four.
     */
    public String cardNo;
    public String cardType;
    public String cardholder;
    public String city;
    public String clearingBankCode;
    public String group;
    public String id;
    public String idCardNo;
    public String phone;
    public String priority;
    public String province;
    public String subbranch;
    public String subbranchCode;
    /**
     * Only the exact string "TRUE" lets a card be changed; null or empty hides the change label.
     */
    public String isChange;

    @Override
    public String toString() {
        return "DebCars{" +
                "accountType='" + accountType + '\'' +
                ", bankName='" + bankName + '\'' +
                ", bankNo='" + bankNo + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardholder='" + cardholder + '\'' +
                ", clearingBankCode='" + clearingBankCode + '\'' +
                ", id='" + id + '\'' +
                ", idCardNo='" + idCardNo + '\'' +
                ", phone='" + phone + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", subbranch='" + subbranch + '\'' +
                ", subbranchCode='" + subbranchCode + '\'' +
                ", group='" + group + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", priority='" + priority + '\'' +
                ", isChange='" + isChange + '\'' +
                '}';
    }
}
