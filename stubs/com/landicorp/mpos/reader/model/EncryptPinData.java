// Stand-in for the reader SDK's PIN encryption request (a PIN typed on the phone): sent as TLV
// FF17 (the PIN, ASCII), FF03 (PAN, ASCII) and FF13 (PIN key index) when set.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class EncryptPinData implements MPosPackTLVInterface {
	private String pinData;
	private String cardNO;
	private Byte pinKeyIndex;

	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	@Override
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF17", pinData.getBytes("US-ASCII")));
		if (cardNO != null) {
			tlvs.add(new BERTLV("FF03", cardNO.getBytes("US-ASCII")));
		}
		if (pinKeyIndex != null) {
			tlvs.add(new BERTLV("FF13", new byte[] { pinKeyIndex }));
		}
		return tlvs;
	}
}
