// Stand-in for the reader SDK's track request: sent as TLV FF1C (manufacturer code), FF14 (how the
// PAN is taken), FF06 (timeout) and FF13 (track key index).
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosTrackParameter implements MPosPackTLVInterface {
	private byte manufacturerCode;
	private byte panCache;
	private byte timeout;
	private byte trackKeyIndex;

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public void setPanCache(byte panCache) {
		this.panCache = panCache;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public void setTrackKeyIndex(byte trackKeyIndex) {
		this.trackKeyIndex = trackKeyIndex;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF14", new byte[] { panCache }));
		tlvs.add(new BERTLV("FF06", new byte[] { timeout }));
		tlvs.add(new BERTLV("FF13", new byte[] { trackKeyIndex }));
		return tlvs;
	}
}
