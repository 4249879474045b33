/*
 * Reports loading a MAC key as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 加载MAC密钥
 */
public interface LoadMacKeyListener {

	public void onLoadMacKeySucc();

	public void onError(int errorCode, String message);

}
