// Stand-in for the reader SDK's PIN entry request: sent as TLV FF13 (PIN key index), FF16 (entry
// mode), FF06 (timeout), 9F02 (amount) and FF03 (PAN, ASCII) when set.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosInputPinDataIn implements MPosPackTLVInterface {
	private byte keyIndex;
	private byte mode;
	private byte timeout;
	private byte[] amount;
	private String pan;

	public void setKeyIndex(byte keyIndex) {
		this.keyIndex = keyIndex;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public void setAmount(byte[] amount) {
		this.amount = amount;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	@Override
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF13", new byte[] { keyIndex }));
		tlvs.add(new BERTLV("FF16", new byte[] { mode }));
		tlvs.add(new BERTLV("FF06", new byte[] { timeout }));
		if (amount != null) {
			tlvs.add(new BERTLV("9F02", amount));
		}
		if (pan != null) {
			tlvs.add(new BERTLV("FF03", pan.getBytes("US-ASCII")));
		}
		return tlvs;
	}
}
