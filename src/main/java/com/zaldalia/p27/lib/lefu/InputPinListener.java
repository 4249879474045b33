/*
 * Returns entered PIN data as bytes, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface InputPinListener {
	public  void onInputPinSucc(byte[] inputPinData);
	public  void onError(int errorCode, String message);
}
