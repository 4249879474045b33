// Stand-in for the reader SDK's exception carrying a result code.
package com.landicorp.mpos.reader.model;

public class MPosException extends Exception {
	private final int code;

	public MPosException(int code) {
		super(MPosResultCode.getDescription(code));
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
