/*
 * Returns the encrypted PIN block bytes, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetEncPinblockListener {
	public void GetEncPinbockSucc(byte[] data);
	public void onError(int errorCode, String message);
}
