// Stand-in for the reader SDK's offline (qPBOC) flow record read from the reader.
package com.landicorp.mpos.reader.model;

public class MPosQpbocReadFlowResult {
	private byte[] flowData;
	private String postDate;
	private String postTime;
	private String moneyCode;
	private String pan;
	private String amount;
	private String cardExpireDate;
	private String panSerial;
	private byte[] userData;

	public byte[] getFlowData() {
		return flowData;
	}

	public void setFlowData(byte[] flowData) {
		this.flowData = flowData;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getMoneyCode() {
		return moneyCode;
	}

	public void setMoneyCode(String moneyCode) {
		this.moneyCode = moneyCode;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardExpireDate() {
		return cardExpireDate;
	}

	public void setCardExpireDate(String cardExpireDate) {
		this.cardExpireDate = cardExpireDate;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

	public byte[] getUserData() {
		return userData;
	}

	public void setUserData(byte[] userData) {
		this.userData = userData;
	}

}
