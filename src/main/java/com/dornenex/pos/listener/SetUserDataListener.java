/*
 * Reports a user data write as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface SetUserDataListener {

    public void onSetUserDataSucc();

    public void onError(int errorCode, String message);

}
