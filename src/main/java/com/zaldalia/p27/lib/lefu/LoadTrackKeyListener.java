/*
 * Signals that loading the track key succeeded, or reports an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface LoadTrackKeyListener {
	public  void onLoadTrackKeySucc();
	public  void onError(int errorCode, String message);
}
