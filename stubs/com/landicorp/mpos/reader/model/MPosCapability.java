// Stand-in for the reader SDK's device capability: the capability bytes the reader reports.
package com.landicorp.mpos.reader.model;

public class MPosCapability {
	private final byte[] capability;

	public MPosCapability(byte[] capability) {
		this.capability = capability;
	}

	public byte[] getCapability() {
		return capability;
	}
}
