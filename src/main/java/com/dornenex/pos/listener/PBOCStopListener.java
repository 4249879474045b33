/*
 * Reports stopping an EMV transaction as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface PBOCStopListener {

	public void onPBOCStopSuccess();

	public void onError(int errorCode, String message);

}
