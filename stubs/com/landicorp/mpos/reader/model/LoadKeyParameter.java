// Stand-in for the reader SDK's work key load parameter: master key index, key id and the key (encrypted under the master key).
package com.landicorp.mpos.reader.model;

public class LoadKeyParameter {
	private Byte masterKeyIndex;
	private Byte keyID;
	private byte[] key;

	public Byte getMasterKeyIndex() {
		return masterKeyIndex;
	}

	public void setMasterKeyIndex(Byte masterKeyIndex) {
		this.masterKeyIndex = masterKeyIndex;
	}

	public Byte getKeyID() {
		return keyID;
	}

	public void setKeyID(Byte keyID) {
		this.keyID = keyID;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

}
