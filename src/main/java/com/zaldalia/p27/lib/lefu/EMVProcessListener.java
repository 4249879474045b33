/*
 * Returns an MPosEMVProcessResult on success, otherwise an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public  interface EMVProcessListener {
	public  void onEMVProcessSucc(MPosEMVProcessResult resultData);
	public  void onError(int errorCode, String message);
}
