/*
 * Holds one payee suggestion (name, bank card number and bank name) as public fields that also
 * have getter and setter pairs, so callers can use either form. AutoCompletList gathers these into
 * its suggestion list.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class AutoCompletBean {
	/**
	 * 收款人姓名
	 */
	public String receiverName;
	/**
	 * 收款人银行卡号
	 */
	public String receiverBankCard;
	/**
	 * 收款人银行卡名称
	 */
	public String receiverBankName;
	
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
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
	/**
	 * The output includes all three fields, with the card number in full.
	 */
	@Override
	public String toString() {
		return "AutoCompletBean [receiverName=" + receiverName
				+ ", receiverBankCard=" + receiverBankCard
				+ ", receiverBankName=" + receiverBankName + "]";
	}
	
}
