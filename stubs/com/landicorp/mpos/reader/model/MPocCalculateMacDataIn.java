// Stand-in for the reader SDK's MAC request: sent as TLV FF1C (manufacturer code), FF10 (MAC key
// index) and FF11 (the data).
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPocCalculateMacDataIn implements MPosPackTLVInterface {
	private byte macKeyIndex;
	private byte manufacturerCode;
	private byte[] macDataIn;

	public void setMacKeyIndex(byte macKeyIndex) {
		this.macKeyIndex = macKeyIndex;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public void setMacDataIn(byte[] macDataIn) {
		this.macDataIn = macDataIn;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF10", new byte[] { macKeyIndex }));
		tlvs.add(new BERTLV("FF11", macDataIn));
		return tlvs;
	}
}
