// Stand-in for the reader SDK's CA public key parameter: its TLV items as parsed from the host's
// download.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosAddPublicKeyParameter implements MPosPackTLVInterface {
	private final List<BERTLV> tlvs;

	public MPosAddPublicKeyParameter() {
		this(new ArrayList<BERTLV>());
	}

	public MPosAddPublicKeyParameter(List<BERTLV> tlvs) {
		this.tlvs = tlvs;
	}

	@Override
	public List<BERTLV> toTLVs() {
		return new ArrayList<BERTLV>(tlvs);
	}
}
