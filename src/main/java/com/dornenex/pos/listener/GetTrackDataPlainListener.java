/*
 * Reports plain track data as three strings for tracks one to three, or as an error code with a
 * message.
 */
package com.dornenex.pos.listener;

public interface GetTrackDataPlainListener {

    public void GetTrackDataPlainListener(String track1, String track2,
                                          String track3);

    public void onError(int errorCode, String message);

}
