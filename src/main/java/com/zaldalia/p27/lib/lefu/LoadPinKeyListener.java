/*
 * Signals that loading the PIN key succeeded, or reports an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface LoadPinKeyListener {
	public  void onLoadPinKeySucc();
	public  void onError(int errorCode, String message);
}
