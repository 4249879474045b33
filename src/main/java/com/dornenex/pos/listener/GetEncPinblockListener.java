/*
 * Reports a PIN block request as the encrypted PIN block bytes, or as an error code with a
 * message.
 */
package com.dornenex.pos.listener;

public interface GetEncPinblockListener {

    public void GetEncPinbockSucc(byte[] pinblock);

    public void onError(int errorCode, String message);

}
