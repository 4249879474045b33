/*
 * Returns three encrypted track strings, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetTrackDataCipherListener {
	void onGetTrackDataCipherSucc(String trackdata1, String trackdata2, String trackdata3);
	void onError(int errorCode, String message);
}
