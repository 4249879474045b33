/*
 * Serializable holder for one card-to-card transfer, passed between screens as the "bean" Intent
 * extra. UIMoneyActivity fills the amount, fee, receiver card, bank name and receiver name. Every
 * field is private and reached only through its getter and setter. All values are stored as
 * strings exactly as given, so the amount keeps its typed decimals and the fee keeps its display
 * suffix.
 */
package com.rennemex.kdbib.mobile.ui;

import java.io.Serializable;

public class UIMoneyBean implements Serializable {
    //交易金额
    private String amount;
    //手续费
    private String commissionCharge;

    /**
     * UIMoneyActivity does not set the payer fields, so they stay null unless another screen sets
     * them.
     */
    private String payerCredentialNo;
    private String payerCredentialType;
    private String payerName;
    private String payerPhoneNo;
    //收款银行卡号
    private String receiverBankCard;
    //银行名称
    private String receiverBankName;
    //收款人姓名
    private String receiverName;

    public String getAmount() {
        return amount;
    }

    /**
     * Stored as the typed text, for example "1234.56", with no parsing or range check.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCommissionCharge() {
        return commissionCharge;
    }

    public void setCommissionCharge(String commissionCharge) {
        this.commissionCharge = commissionCharge;
    }

    public String getPayerCredentialNo() {
        return payerCredentialNo;
    }

    public void setPayerCredentialNo(String payerCredentialNo) {
        this.payerCredentialNo = payerCredentialNo;
    }

    public String getPayerCredentialType() {
        return payerCredentialType;
    }

    public void setPayerCredentialType(String payerCredentialType) {
        this.payerCredentialType = payerCredentialType;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getPayerPhoneNo() {
        return payerPhoneNo;
    }

    public void setPayerPhoneNo(String payerPhoneNo) {
        this.payerPhoneNo = payerPhoneNo;
    }

    public String getReceiverBankCard() {
        return receiverBankCard;
    }

    public void setReceiverBankCard(String receiverBankCard) {
        this.receiverBankCard = receiverBankCard;
    }

    public String getReceiverBankName() {
        return receiverBankName;
    }

    public void setReceiverBankName(String receiverBankName) {
        this.receiverBankName = receiverBankName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
