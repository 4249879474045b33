/*
 * Reports loading a master key as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 加载主密钥
 * */
public interface LoadMasterKeyListener {

	public void onLoadMasterKeySucc();

	public void onError(int errorCode, String message);

}
