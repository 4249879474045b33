// Stand-in for the reader SDK's PAN request: sent as TLV FF1C (manufacturer code), FF12 (force a
// swipe) and FF13 (data key index).
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class PANParameter implements MPosPackTLVInterface {
	private byte manufacturerCode;
	private byte forceSwipe;
	private byte dataKeyIndex;

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public void setForceSwipe(byte forceSwipe) {
		this.forceSwipe = forceSwipe;
	}

	public void setDataKeyIndex(byte dataKeyIndex) {
		this.dataKeyIndex = dataKeyIndex;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF12", new byte[] { forceSwipe }));
		tlvs.add(new BERTLV("FF13", new byte[] { dataKeyIndex }));
		return tlvs;
	}
}
