/*
 * Returns an OnlineDataProcessResult on success, otherwise an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface PBOCOnlineDataProcessListener {
	public  void onPBOCOnlineDataProcess(OnlineDataProcessResult resultData);
	public  void onError(int errorCode, String message);

}
