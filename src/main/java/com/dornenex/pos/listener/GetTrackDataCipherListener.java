/*
 * Reports a track data request as three strings, one for each of tracks one to three, or as an
 * error code with a message.
 */
package com.dornenex.pos.listener;

public interface GetTrackDataCipherListener {

	public void onGetTrackDataCipherSucc(String clearTrack1Data,
                                         String clearTrack2Data, String clearTrack3Data);

	public void onError(int errorCode, String message);

}
