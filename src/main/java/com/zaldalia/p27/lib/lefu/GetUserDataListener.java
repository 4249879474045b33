/*
 * Returns stored user data as a string, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetUserDataListener {
	public void onGetUserDataSucc(String userData);
	public void onError(int errorCode, String message);
}
