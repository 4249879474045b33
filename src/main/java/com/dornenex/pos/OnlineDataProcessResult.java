/*
 * Wraps one byte array of IC card data, set by the constructor and replaceable through the setter,
 * with no copy made.
 */
package com.dornenex.pos;

public class OnlineDataProcessResult {

	private byte[] iCCardData;

	public OnlineDataProcessResult(byte[] iCCardData) {
		super();
		this.iCCardData = iCCardData;
	}

	public byte[] getiCCardData() {
		return iCCardData;
	}

	public void setiCCardData(byte[] iCCardData) {
		this.iCCardData = iCCardData;
	}

}
