/*
 * Signals that loading the MAC key succeeded, or reports an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface LoadMacKeyListener {
	public  void onLoadMacKeySucc();
	public  void onError(int errorCode, String message);
}
