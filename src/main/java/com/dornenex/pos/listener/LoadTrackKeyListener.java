/*
 * Reports loading a track key as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface LoadTrackKeyListener {

    public void onLoadTrackKeySucc();

    public void onError(int errorCode, String message);

}
