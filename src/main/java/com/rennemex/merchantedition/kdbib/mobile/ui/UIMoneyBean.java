/*
 * Holds the fields of one card-to-card transfer and travels between screens as a Serializable
 * Intent extra under the key "bean". UIMoneyActivity sets the amount, receiver name, card, bank
 * name and commission; the payer fields are not set there and stay null.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import java.io.Serializable;

/**卡卡转账所需字段**/
public class UIMoneyBean implements Serializable {
	/**
	 * Raw amount text as typed, e.g. "3000", not the formatted AppContext.amount.
	 */
	private String amount;// 转账金额
	/**
	 * Fee label text including the 元 suffix, e.g. "6.00元", not a bare number.
	 */
	private String commissionCharge;// 手续费
	private String payerCredentialNo;
	private String payerCredentialType;
	private String payerName;
	private String payerPhoneNo;
	/**
	 * Full, unmasked card number; only the screen shows it masked.
	 */
	private String receiverBankCard;// 收款人卡号
	private String receiverBankName;// 收款人开户行名称
	private String receiverName;// 收款人姓名
	
	public String getAmount() {
		return amount;
	}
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
