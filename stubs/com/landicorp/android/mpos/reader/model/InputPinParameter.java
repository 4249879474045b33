// Stand-in for the reader SDK's PIN entry parameter (card number, amount, timeout); the cylalix
// and mf readers take the same parameter.
package com.landicorp.android.mpos.reader.model;

public class InputPinParameter {
	private String cardNO;
	private String amount;
	private long timeout;

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

}
