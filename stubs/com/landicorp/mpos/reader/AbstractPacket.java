// Stand-in for the reader SDK's packet base: a command or answer turned to and from its bytes.
package com.landicorp.mpos.reader;

public abstract class AbstractPacket {
	public abstract byte[] toBytes() throws Exception;

	public abstract AbstractPacket fromBytes(byte[] data);
}
