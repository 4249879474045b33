/*
 * An unchecked exception with constructors for a message, a cause, or both; callers need not
 * declare it.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

public class ICNotSupportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ICNotSupportException(String message, Throwable cause) {
		super(message, cause);

	}

	public ICNotSupportException(String message) {
		super(message);

	}

	public ICNotSupportException(Throwable cause) {
		super(cause);

	}

}
