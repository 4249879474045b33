/*
 * Returns a StartPBOCResult on success, otherwise an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface PBOCStartListener {
	public  void onPBOCStartSuccess(StartPBOCResult resultData);
	public  void onError(int errorCode, String message);
}
