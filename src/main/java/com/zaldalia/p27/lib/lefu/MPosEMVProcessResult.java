/*
 * Holds the EMV outcome as three strings: track 2 data, expiry and PAN serial, each null until its
 * setter runs.
 */
package com.zaldalia.p27.lib.lefu;

public class MPosEMVProcessResult {
	private String mTrack2 = null;
	private String mExpireData = null;
	private String mPanSerial = null;

	public String getTrack2() {
		return this.mTrack2;
	}

	public String getExpireData() {
		return this.mExpireData;
	}

	public String getPanSerial() {
		return this.mPanSerial;
	}

	/**
	 * Each setter stores its argument and returns that same value, so a call can assign the field
	 * and pass the value on in one expression.
	 */
	public String setTrack2(String track2) {
		this.mTrack2 = track2;
		return track2;
	}

	public String setExpireData(String expireData) {
		this.mExpireData = expireData;
		return expireData;
	}

	public String setPanSerial(String PanSerial) {
		this.mPanSerial = PanSerial;
		return PanSerial;
	}

}
