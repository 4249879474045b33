package com.rennemex.kdbib.mobile.iso8583.utils;

/**
 * An ISO 8583 message could not be packed or unpacked.
 */
public class POSISO8583Exception extends Exception {
	private static final long serialVersionUID = 1L;

	/** The message is shorter than its headers or a field it announces. */
	public static final String ERROR_RESPONSE_ITEM_TPUD = "message shorter than its headers";

	/**
	 * A checked exception, unlike MacCheckException, so callers must catch or declare it.
	 */
	public POSISO8583Exception(String message) {
		super(message);
	}
}
