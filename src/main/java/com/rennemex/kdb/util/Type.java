package com.rennemex.kdb.util;

/**
 * What a field marked with @Verify holds, which decides how VerifyFrame checks it.
 */
public enum Type {
	/**
	 * TEXT has no check of its own; ID_CARD and PASSWORD run VerifyTools' checks.
	 */
	TEXT, ID_CARD, PASSWORD
}
