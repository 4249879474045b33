// Stand-in for the reader SDK's result of handing the host's answer to the chip: the chip's
// data (TLV) for the host; the cylalix and mf readers hand back the same result.
package com.landicorp.android.mpos.reader.model;

public class OnlineDataProcessResult {
	private byte[] iCCardData;

	public byte[] getICCardData() {
		return iCCardData;
	}

	public void setICCardData(byte[] iCCardData) {
		this.iCCardData = iCCardData;
	}
}
