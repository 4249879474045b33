/*
 * One settlement entry with id, pay amount, fee, settle amount, date, status and failure message,
 * all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 活期宝-查询话费列表详情
 */
public class PaymentVO {

    public String settleId;
    public String payAmount;
    public String settleFee;
    public String settleAmount;
    public String settleDate;
    public String status;
    public String failMessage;
}
