/*
 * Carries three string results of an EMV process (expiry data, a PAN serial and track 2) as a
 * mutable bean whose fields start null.
 */
package com.dornenex.pos;

public class MPosEMVProcessResult {
	private String expireData;
	private String panSerial;
	private String tTrack2;

	public String getExpireData() {
		return expireData;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public String gettTrack2() {
		return tTrack2;
	}

	public void setExpireData(String expireData) {
		this.expireData = expireData;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

	public void settTrack2(String tTrack2) {
		this.tTrack2 = tTrack2;
	}

}
