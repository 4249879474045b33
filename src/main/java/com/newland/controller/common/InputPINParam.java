/*
 * Mutable bundle of seven PIN-entry settings, passed to BTDeviceController.startInputPIN together
 * with a separate keyId. The constructor sets every field, and each field has a plain getter and
 * setter.
 */
package com.newland.controller.common;

import java.math.BigDecimal;

public class InputPINParam {
    /**
     * pinIndex and the keyId argument of startInputPIN are separate values; nothing here ties them
     * together.
     */
    private int pinIndex;
    private String cardNo;
    private int inputMaxLen;//输入的最大长度
    private String type;
    /**
     * BigDecimal is immutable, so keeping the caller's reference means later changes by the caller
     * cannot alter it; only setBigDecimal replaces it.
     */
    private BigDecimal bigDecimal;
    private String msg;
    private String config;

    /**
     * Stores the arguments as given, without checks, so null strings, a null BigDecimal or a zero
     * or negative inputMaxLen are all accepted here.
     */
    public InputPINParam(int pinIndex, String cardNo, int inputMaxLen, String type, BigDecimal bigDecimal, String msg, String config) {
        this.pinIndex = pinIndex;
        this.cardNo = cardNo;
        this.inputMaxLen = inputMaxLen;
        this.type = type;
        this.bigDecimal = bigDecimal;
        this.msg = msg;
        this.config = config;
    }

    public BigDecimal getBigDecimal() {
        return bigDecimal;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getConfig() {
        return config;
    }

    public int getInputMaxLen() {
        return inputMaxLen;
    }

    public String getMsg() {
        return msg;
    }

    public int getPinIndex() {
        return pinIndex;
    }

    public String getType() {
        return type;
    }

    public void setBigDecimal(BigDecimal bigDecimal) {
        this.bigDecimal = bigDecimal;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setInputMaxLen(int inputMaxLen) {
        this.inputMaxLen = inputMaxLen;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPinIndex(int pinIndex) {
        this.pinIndex = pinIndex;
    }

    public void setType(String type) {
        this.type = type;
    }
}
