package com.dralero.constant;

/**
 * 
 *          一些结果消息的封装
 *
 */
public class HandlerMessage {
	/**
	 * 开始刷卡   处理结果消息
	 *     成功
	 *     失败
	 */
	//start swip card
	public static final int CMD_SWIPE_CARD_SUCCESS=30;
	/**
	 * Codes come in pairs: success is a multiple of ten and failure is that value plus one, so new
	 * codes should keep distinct tens.
	 */
	public static final int CMD_SWIPE_CARD_FAILED=31;
	
	//read TDB
	public static final int CMD_READ_TDB_DATA_SUCCESS=40;
	public static final int CMD_READ_TDB_DATA_FAILED=41;

	/**
	 * 输入pin 处理结果消息
	 *     成功
	 *     失败
	 */
	//start input pin
	public static final int CMD_START_INPUT_PIN_SUCCESS=10;
	public static final int CMD_START_INPUT_PIN_FAILED=11;

	/**
	 * 读取 pinBLock
	 *     成功
	 *     失败
	 */
	public static final int CMD_READ_PINBLOCK_SUCCESS=20;
	public static final int CMD_READ_PINBLOCK_FAILED=21;
}
