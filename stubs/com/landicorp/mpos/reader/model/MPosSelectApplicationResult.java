// Stand-in for the reader SDK's result of the EMV application selection with the card data read.
package com.landicorp.mpos.reader.model;

import java.util.List;

public class MPosSelectApplicationResult {
	public enum SelectApplication {
		SELECT_COMPLETE, SELECT_MANUAL, IC_CARD_FALLBACK
	}

	private SelectApplication result;
	private List<MPosCandidateAID> aids;
	private String pan;
	private String track2;
	private String tracke2Cipher;
	private String cardHolderName;
	private String expireDate;
	private String panSerial;

	public SelectApplication getResult() {
		return result;
	}

	public void setResult(SelectApplication result) {
		this.result = result;
	}

	public List<MPosCandidateAID> getAids() {
		return aids;
	}

	public void setAids(List<MPosCandidateAID> aids) {
		this.aids = aids;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTracke2Cipher() {
		return tracke2Cipher;
	}

	public void setTracke2Cipher(String tracke2Cipher) {
		this.tracke2Cipher = tracke2Cipher;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

}
