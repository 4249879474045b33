/*
 * Reports adding a public key as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 添加指定的公钥
 */
public interface AddPubKeyListener {

    public void onAddPubKeySucc();

    public void onError(int errorCode, String message);

}
