package com.rennemex.kdbib.mobile.iso8583.utils;

/**
 * A MAC did not match. errorType 1: the MAC of the phone message (field 8); 0: the MAC of the
 * ISO 8583 message (field 64).
 */
public class MacCheckException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Public and mutable; callers branch on it directly. Any value other than 1 counts as field
	 * 64, as the message above does.
	 */
	public int errorType;

	public MacCheckException(int errorType) {
		super(errorType == 1 ? "phone message MAC check failed" : "8583 MAC check failed");
		this.errorType = errorType;
	}
}
