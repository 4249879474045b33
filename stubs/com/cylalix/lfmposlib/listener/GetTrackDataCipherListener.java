// Stand-in for the reader SDK's track callback of the TY reader: the tracks and expiry, or, from
// readers that take the PIN with the swipe, the tracks, expiry and PIN block.
package com.cylalix.lfmposlib.listener;

public interface GetTrackDataCipherListener {
	void onGetTrackDataCipherSucc(String track1, String track2, String track3, String expiry);

	void onGetMposTrackDataCipherSucc(String track1, String track2, String track3, String expiry, String pinblock);

	void onError(int errorCode, String message);
}
