/*
 * Delivers either the computed MAC bytes or an error code with message.
 */
package com.zaldalia.p27.lib.lefu;

public interface CalcMacListener {
	public  void onCalcMacSucc(byte[] calcMacData);
	public  void onError(int errorCode, String message);
}
