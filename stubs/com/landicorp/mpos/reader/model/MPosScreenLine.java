// Stand-in for the reader SDK's line of text for the reader's screen: line number, alignment and
// text (GBK), packed as one byte each for line and alignment, then the text length and text.
package com.landicorp.mpos.reader.model;

import java.nio.charset.Charset;

public class MPosScreenLine {
	public enum AlignPosition {
		LEFT, MID, RIGHT
	}

	private final int line;
	private final AlignPosition align;
	private final String text;

	public MPosScreenLine(int line, AlignPosition align, String text) {
		this.line = line;
		this.align = align;
		this.text = text;
	}

	public byte[] toBytesArray() {
		byte[] t = text.getBytes(Charset.forName("GBK"));
		byte[] out = new byte[3 + t.length];
		out[0] = (byte) line;
		out[1] = (byte) align.ordinal();
		out[2] = (byte) t.length;
		System.arraycopy(t, 0, out, 3, t.length);
		return out;
	}
}
