/*
 * Reports clearing all public keys as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 清除所有公钥
 */
public interface ClearPubKeysListener {

    public void onClearPubKeySucc();

    public void onError(int errorCode, String message);

}
