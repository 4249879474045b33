/*
 * Collects the inputs for starting one EMV transaction: amounts, date and time as strings, a
 * transaction type, and flags that force online processing or bar contactless, contact or magnetic
 * stripe cards. It is a mutable bean that only stores values and returns them through its getters.
 * A caller builds it with either constructor and fills in the rest by setters.
 */
package com.dornenex.pos;

/**
 * EMV交易每次交易PBOC时候的参数
 */
public class StartPBOCParam {

    /**
     * 授权金额
     */
    private String authorizedAmount;

    /**
     * 日期
     */

    private String date;

    /**
     * 强制联机
     */
    private boolean forceOnline;

    /**
     * 禁用非接
     */
    private boolean forbidContactlessCard;

    /**
     * 禁用接触卡
     */
    private boolean forbidContactCard;

    /**
     * 禁用磁条卡
     */
    private boolean forbidMagicCard;

    /**
     * 其它金额
     */
    private String otherAmount;

    /**
     * 时间
     */
    private String time;

    /**
     * 交易类型
     */
    private Byte transactionType;

    /**
     * Leaves every string and the transaction type null and every flag false.
     */
    public StartPBOCParam() {
        super();
    }

    /**
     * Sets only the authorized amount, date and time; the other amount and the transaction type
     * stay null and all four flags stay false until set.
     */
    public StartPBOCParam(String authorizedAmount, String date,
                          String time) {
        super();
        this.authorizedAmount = authorizedAmount;
        this.date = date;
        this.time = time;
    }

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getDate() {
        return date;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public String getTime() {
        return time;
    }

    /**
     * Boxed Byte rather than byte, so an unset transaction type reads as null instead of zero;
     * unboxing it without a null check throws a NullPointerException.
     */
    public Byte getTransactionType() {
        return transactionType;
    }

    public boolean isForbidContactCard() {
        return forbidContactCard;
    }

    public boolean isForbidContactlessCard() {
        return forbidContactlessCard;
    }

    public boolean isForbidMagicCard() {
        return forbidMagicCard;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTransactionType(Byte transactionType) {
        this.transactionType = transactionType;
    }

}
