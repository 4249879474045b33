/*
 * Checked exception for packing and parsing failures whose getMessage returns only a message
 * passed to a constructor.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

public class PackException extends Exception {
	private static final long serialVersionUID = 1L;

	protected String message;

	public PackException() {
		super();
	}

	public PackException(String message) {
		super(message);
		this.message = message;
	}

	public PackException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public PackException(Throwable cause) {
		super("", cause);
	}

	/**
	 * Null after the no-arg or cause-only constructor.
	 */
	public String getMessage() {
		return message;
	}

}
