/*
 * Signals that loading the master key succeeded, or reports an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface LoadMasterKeyListener {
	public  void onLoadMasterKeySucc();
	public  void onError(int errorCode, String message);
}
