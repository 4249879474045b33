/*
 * Checked exception that carries only a message, with a fixed serialVersionUID for serialization.
 */
package com.rennemex.kdbib.mobile.root;

public class RootDeniedException extends Exception {
	private static final long serialVersionUID = -8713947214162841310L;
	public RootDeniedException(String msg) {
		super(msg);
	}
}
