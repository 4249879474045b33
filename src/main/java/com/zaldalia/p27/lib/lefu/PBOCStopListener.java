/*
 * Signals that stopping PBOC succeeded, or reports an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface PBOCStopListener{
	public void onPBOCStopSuccess();
	public  void onError(int errorCode, String message);
}
