/*
 * Checked exception whose getMessage returns only a message passed to a constructor.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	protected String message;

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
		this.message = message;
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public ParseException(Throwable cause) {
		super("", cause);
	}

	/**
	 * Returns null after the no-arg or cause-only constructor, not the empty string given to
	 * super.
	 */
	public String getMessage() {
		return message;
	}

}
