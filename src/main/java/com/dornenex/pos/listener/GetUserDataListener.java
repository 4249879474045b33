/*
 * Reports a user data read as one string, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface GetUserDataListener {

	public void onGetUserDataSucc(String userData);

	public void onError(int errorCode, String message);

}
