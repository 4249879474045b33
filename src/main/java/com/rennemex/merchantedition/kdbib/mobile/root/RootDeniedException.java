/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.root;

public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException(String message) {
		super(message);
	}

}
