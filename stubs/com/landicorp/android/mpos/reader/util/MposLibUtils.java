// Stand-in for the reader SDK's parameter helpers: the PIN entry request, and the application and
// CA key parameters parsed from the host's TLV download.
package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;

import java.util.ArrayList;

public class MposLibUtils {
	public static MPosInputPinDataIn createMPosInputPinDataIn(byte keyIndex, byte mode, byte timeout, byte[] amount,
			String pan) {
		MPosInputPinDataIn in = new MPosInputPinDataIn();
		in.setKeyIndex(keyIndex);
		in.setMode(mode);
		in.setTimeout(timeout);
		in.setAmount(amount);
		in.setPan(pan);
		return in;
	}

	/** version: the parameter version bytes; tlv: the application's TLV items. */
	public static MPosAID parseAid(byte[] version, byte[] tlv) {
		return new MPosAID(new ArrayList<BERTLV>(TlvUtils.parseTLV(tlv).values()));
	}

	public static MPosAddPublicKeyParameter parsePublicKey(byte[] version, byte[] tlv) {
		return new MPosAddPublicKeyParameter(new ArrayList<BERTLV>(TlvUtils.parseTLV(tlv).values()));
	}
}
