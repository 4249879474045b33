/*
 * Describes one trade as eighteen strings read through getters. Amount and the date fields
 * therefore reach their readers as text rather than numbers or dates, so any caller that computes
 * or sorts with them has to parse them itself.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * One trade of the trade list (and the order handed to the sign screens).
 */
public class TradeItemBean implements Serializable {
    private String orderId;
    private String orderNo;
    private String externalId;
    private String amount;
    private String tradeDate;
    private String createTime;
    private String cardNo;
    /**
     * cardNo and realCardNo are two separate values that the class does not relate, so a screen
     * must pick the getter it needs.
     */
    private String realCardNo;
    private String cardType;
    private String batchNo;
    private String traceNo;
    private String agencyName;
    private String issuer;
    private String orderType;
    private String HKF;
    /**
     * day, month and tag are separate strings beside tradeDate and createTime, and nothing here
     * derives them from those dates.
     */
    private String day;
    private String month;
    private String tag;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAmount() {
        return amount;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getRealCardNo() {
        return realCardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getHKF() {
        return HKF;
    }

    public String getDay() {
        return day;
    }

    public String getMonth() {
        return month;
    }

    public String getTag() {
        return tag;
    }
}
