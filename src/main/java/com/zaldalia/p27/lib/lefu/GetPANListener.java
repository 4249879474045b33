/*
 * Returns the card number as a string, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetPANListener {
	void onGetPANSucc(String pan);
	void onError(int errorCode, String message);
}
