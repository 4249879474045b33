/*
 * Reports the start of an EMV transaction as a StartPBOCResult with IC card and password bytes, or
 * as an error code with a message.
 */
package com.dornenex.pos.listener;

import com.dornenex.pos.StartPBOCResult;

/**
 * EMV交易流程
 */
public interface PBOCStartListener {

	public void onPBOCStartSuccess(StartPBOCResult result);

	public void onError(int errorCode, String message);

}
