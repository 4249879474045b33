/*
 * Returns a format string with track 2 and 3 data, or an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetTrackDataPlainListener {
	void onGetTrackDataPlainListener(String format,String trackdata2, String trackdata3);
	void onError(int errorCode, String message);
}
