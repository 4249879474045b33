/*
 * Reports processing of online data as an OnlineDataProcessResult that wraps IC card bytes, or as
 * an error code with a message.
 */
package com.dornenex.pos.listener;

import com.dornenex.pos.OnlineDataProcessResult;

/**
 * 联机数据
 */
public interface PBOCOnlineDataProcessListener {

	public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult dataProcessResult);

	public void onError(int errorCode, String message);

}
