// Stand-in for the reader SDK's data object list kind (the value byte is sent in tag FF55).
package com.landicorp.mpos.reader.model;

public enum DOLType {
	ONLINE_DOL((byte) 0x01), RESPONSE_DOL((byte) 0x02);

	private final byte value;

	DOLType(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}
}
