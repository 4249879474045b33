// Stand-in for the reader SDK's CA public key deletion parameter; this tree sets none of its fields, so it packs
// no TLV items.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosDeletePublicKeyParameter implements MPosPackTLVInterface {
	@Override
	public List<BERTLV> toTLVs() {
		return new ArrayList<BERTLV>();
	}
}
