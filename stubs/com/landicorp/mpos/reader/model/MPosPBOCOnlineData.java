// Stand-in for the reader SDK's host answer handed to the chip: sent as TLV 8A (authorisation
// response code), 91 (issuer authentication data) and the scripts 71 and 72, each when set.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosPBOCOnlineData implements MPosPackTLVInterface {
	private byte[] authorizationRespCode;
	private byte[] issuerAuthentication;
	private byte[] script71;
	private byte[] script72;

	public void setAuthorizationRespCode(byte[] authorizationRespCode) {
		this.authorizationRespCode = authorizationRespCode;
	}

	public void setIssuerAuthentication(byte[] issuerAuthentication) {
		this.issuerAuthentication = issuerAuthentication;
	}

	public void setScript71(byte[] script71) {
		this.script71 = script71;
	}

	public void setScript72(byte[] script72) {
		this.script72 = script72;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (authorizationRespCode != null) {
			tlvs.add(new BERTLV("8A", authorizationRespCode));
		}
		if (issuerAuthentication != null) {
			tlvs.add(new BERTLV("91", issuerAuthentication));
		}
		if (script71 != null) {
			tlvs.add(new BERTLV("71", script71));
		}
		if (script72 != null) {
			tlvs.add(new BERTLV("72", script72));
		}
		return tlvs;
	}
}
