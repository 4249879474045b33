/*
 * Reports an EMV process as an MPosEMVProcessResult holding expiry, PAN serial and track 2, or as
 * an error code with a message.
 */
package com.dornenex.pos.listener;

import com.dornenex.pos.MPosEMVProcessResult;

public interface EMVProcessListener {

	public void onEMVProcessSucc(MPosEMVProcessResult processResult);

	public void onError(int errorCode, String message);

}
