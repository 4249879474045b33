/*
 * Signals that writing user data succeeded, or reports an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface SetUserDataListener {
	public void onSetUserDataSucc();
	public void onError(int errorCode, String message);
}
