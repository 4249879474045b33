/*
 * Reports loading a PIN key as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface LoadPinKeyListener {

    public void onLoadPinKeySucc();

    public void onError(int errorCode, String message);

}
