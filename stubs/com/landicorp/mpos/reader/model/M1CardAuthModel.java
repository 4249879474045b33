// Stand-in for the reader SDK's M1 (contactless memory) card authentication parameter.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReaderListeners;

public class M1CardAuthModel {
	private String cardCrypt;
	private int sectorNo;
	private BasicReaderListeners.CryptType cyptType;

	public String getCardCrypt() {
		return cardCrypt;
	}

	public int getSectorNo() {
		return sectorNo;
	}

	public BasicReaderListeners.CryptType getCyptType() {
		return cyptType;
	}
}
