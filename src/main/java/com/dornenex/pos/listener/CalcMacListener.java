/*
 * Reports a MAC calculation as the computed MAC bytes, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 执行MAC计算的监听类
 * */
public interface CalcMacListener {

	public void onCalcMacSucc(byte[] mac);

	public void onError(int errorCode, String message);

}
