/*
 * One cash record with status, amounts, fee, card number, serial number and several dates, all
 * kept as strings. It does not extend BaseResponseBean, so it has no status fields; each private
 * field has a plain getter and setter that store and return the value unchanged.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class CashItemBean implements Serializable {
    //状态码
    private String status;
    //交易金额
    private String trans_amount;
    //手续费
    private String product_fee;
    //到账日期
    private String trans_time;
    //卡号
    private String cn;
    //微信，支付宝的商户流水号
    private String recordnum;
    //月
    private String month;
    //日
    private String day;
    //预计到账时间
    private String expect_date;
    //结算时间
    private String complete_time;
    //创建时间
    private String create_time;
    //结算金额
    private String settled_amount;

    @Override
    public String toString() {
        // Lists fields in a different order from their declarations, starting with settled_amount
        // and ending with status.
        return "CashItemBean{" +
                "settled_amount='" + settled_amount + '\'' +
                ", create_time='" + create_time + '\'' +
                ", month='" + month + '\'' +
                ", complete_time='" + complete_time + '\'' +
                ", expect_date='" + expect_date + '\'' +
                ", trans_time='" + trans_time + '\'' +
                ", product_fee='" + product_fee + '\'' +
                ", cn='" + cn + '\'' +
                ", trans_amount='" + trans_amount + '\'' +
                ", recordnum='" + recordnum + '\'' +
                ", day='" + day + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Returned as stored; nothing here derives it from trans_amount and product_fee.
     */
    public String getSettled_amount() {
        return settled_amount;
    }

    public void setSettled_amount(String settled_amount) {
        this.settled_amount = settled_amount;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * month and day are stored apart from trans_time and create_time, and no accessor splits a
     * date into them.
     */
    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getComplete_time() {
        return complete_time;
    }

    public void setComplete_time(String complete_time) {
        this.complete_time = complete_time;
    }

    /**
     * expect_date and complete_time are independent strings; no accessor checks their order or
     * format.
     */
    public String getExpect_date() {
        return expect_date;
    }

    public void setExpect_date(String expect_date) {
        this.expect_date = expect_date;
    }

    public String getTrans_time() {
        return trans_time;
    }

    public void setTrans_time(String trans_time) {
        this.trans_time = trans_time;
    }

    public String getProduct_fee() {
        return product_fee;
    }

    public void setProduct_fee(String product_fee) {
        this.product_fee = product_fee;
    }

    /**
     * The card number comes back exactly as received, with no masking in this class.
     */
    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getTrans_amount() {
        return trans_amount;
    }

    public void setTrans_amount(String trans_amount) {
        this.trans_amount = trans_amount;
    }

    public String getRecordnum() {
        return recordnum;
    }

    public void setRecordnum(String recordnum) {
        this.recordnum = recordnum;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    /**
     * status is a raw code string; this class defines no constants that restrict its values.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
