/*
 * Carries the settings for one card-read request: an amount, a timeout with its unit, a trade
 * type, a prompt, and separate error messages for swipe and IC reads. The constructor sets all
 * seven fields at once, and setters can change any of them afterwards. No value is checked, so a
 * null unit or a negative timeout is stored as given.
 */
package com.newland.controller.common;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class ReadCardParams {
    private BigDecimal amount;//金额
    /**
     * Meaningful only together with timeUnit, e.g. 30 with TimeUnit.SECONDS means thirty seconds,
     * and TimeUnit.SECONDS.toMillis(30) gives 30000.
     */
    private int timeout;//超时时间
    private String errorMsgSwip;//错误提示消息
    private String errorMsgIC;//错误提示消息
    private TimeUnit timeUnit;//时间单位
    private String tradeType;//交易类型
    private String msg;//提示消息

    /**
     * The last two String parameters are the swipe message and then the IC message; swapping the
     * arguments compiles and silently swaps the two messages.
     */
    public ReadCardParams(int timeout, TimeUnit timeUnit, String tradeType,
                          BigDecimal amount,String msg,String errorMsgSwip,String errorMSgIC) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.tradeType = tradeType;
        this.amount = amount;
        this.msg=msg;
        this.errorMsgSwip=errorMsgSwip;
        this.errorMsgIC=errorMSgIC;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getErrorMsgIC() {
        return errorMsgIC;
    }

    public String getErrorMsgSwip() {
        return errorMsgSwip;
    }

    public String getMsg() {
        return msg;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setErrorMsgIC(String errorMsgIC) {
        this.errorMsgIC = errorMsgIC;
    }

    public void setErrorMsgSwip(String errorMsgSwip) {
        this.errorMsgSwip = errorMsgSwip;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    
}
