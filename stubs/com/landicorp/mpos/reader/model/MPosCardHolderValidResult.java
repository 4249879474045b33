// Stand-in for the reader SDK's cardholder verification result handed back to the EMV trade:
// sent as TLV FF18 (step) and FF6C (verification way).
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosCardHolderValidResult implements MPosPackTLVInterface {
	private CardHolderValidationStep step;
	private MPosEMVProcessResult.CardHolderAuthentication way;

	public void setStep(CardHolderValidationStep step) {
		this.step = step;
	}

	public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
		this.way = way;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (step != null) {
			tlvs.add(new BERTLV("FF18", new byte[] { (byte) step.ordinal() }));
		}
		if (way != null) {
			tlvs.add(new BERTLV("FF6C", new byte[] { (byte) way.ordinal() }));
		}
		return tlvs;
	}
}
