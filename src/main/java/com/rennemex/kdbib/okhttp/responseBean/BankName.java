package com.rennemex.kdbib.okhttp.responseBean;

import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;

/**
 * A bank or a bank branch: in the bank list its code (id) and name (text), in a branch search its
 * name, CNAPS number and clearing number (the merchant edition's search answers them as
 * recBankName and recCnapsNo).
 */
public class BankName extends DialogListViewEntity {
    /**
     * getId and getText read these two fields, not the parent's, and ScrollerObjectPicker shows
     * them for a BankName.
     */
    private String id;
    private String text;
    /**
     * recBankName and recCnapsNo have getters but no setters.
     */
    private String recBankName;
    private String recCnapsNo;
    private String bankName;
    private String cnapsNo;
    private String clearNo;

    public String getBankName() {
        return bankName;
    }

    public String getCnapsNo() {
        return cnapsNo;
    }

    public String getClearNo() {
        return clearNo;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setCnapsNo(String cnapsNo) {
        this.cnapsNo = cnapsNo;
    }

    public void setClearNo(String clearNo) {
        this.clearNo = clearNo;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public String getRecBankName() {
        return recBankName;
    }

    public String getRecCnapsNo() {
        return recCnapsNo;
    }
}
