// Stand-in for the reader SDK's application deletion parameter (the AID to delete).
package com.landicorp.mpos.reader.model;

public class MPosDeleteAIDParameter {
	private byte[] aid;

	public byte[] getAid() {
		return aid;
	}
}
