// Stand-in for the reader SDK's EMV application parameter: its TLV items as parsed from the host's
// download; the AID is the value of 9F06.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosAID implements MPosPackTLVInterface {
	private final List<BERTLV> tlvs;

	public MPosAID(List<BERTLV> tlvs) {
		this.tlvs = tlvs;
	}

	public byte[] getAid() {
		for (BERTLV tlv : tlvs) {
			if ("9F06".equals(tlv.getTag())) {
				return tlv.getValueBytes();
			}
		}
		return null;
	}

	@Override
	public List<BERTLV> toTLVs() {
		return new ArrayList<BERTLV>(tlvs);
	}
}
