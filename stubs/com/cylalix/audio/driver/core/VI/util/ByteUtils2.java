// Stand-in for the reader SDK's audio byte helper.
package com.cylalix.audio.driver.core.VI.util;

public class ByteUtils2 {
	/** One 16-bit PCM sample from its two bytes, low byte first. */
	public static short toShort(byte low, byte high) {
		return (short) ((high << 8) | (low & 0xFF));
	}
}
