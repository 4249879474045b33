/*
 * Holds a single string, undoSign; toString prints it as undoSign : value.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class SignBean implements Serializable {

	public String undoSign;

	@Override
	public String toString() {
		return "undoSign : " + undoSign;
	}

}
