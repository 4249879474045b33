/*
 * Checked exception that keeps its own copy of the message, which getMessage returns, so the
 * no-argument and cause-only constructors give a null message.
 */
package com.rennemex.kdbib.mobile.client.core1;

public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	protected String message;

	public TimeOutException() {
		super();
	}

	public TimeOutException(String message) {
		super(message);
		this.message = message;
	}

	public TimeOutException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public TimeOutException(Throwable cause) {
		super("", cause);
	}

	@Override
	public String getMessage() {
		return message;
	}

}
