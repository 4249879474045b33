/*
 * Carries a one-byte error code from the terminal protocol or the SDK, with a readable Chinese
 * description as the exception message. The first constructor takes a category (1 to 5) and a
 * code, looks the code up in that category's table, and falls back to a generic text for the
 * category when the code is not listed. The second constructor takes the description from the
 * caller and skips the tables. The five tables are static maps filled once in the static
 * initializer and only read afterwards.
 */
package com.dralero.exception;

import java.util.HashMap;

public class MPOSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Category selectors for the first constructor; CMD_EXCEPTION has no branch of its own and
	 * reaches the command table through the final else.
	 */
	public static final int COMM_EXCEPTION = 1;
	public static final int CMD_EXCEPTION = 2;
	public static final int SDK_EXCEPTION = 3;
	public static final int CARD_READER_EXCEPTION = 4;
	public static final int INPUT_PIN_EXCEPTION = 5;
	/**
	 * No table holds 0x15, so a COMM_EXCEPTION with this code gets the generic communication text.
	 */
	public final static byte COMM_ERR_CODE_COMM = 0x15;//通讯类问题
	// > 0x10为命令交互消息格式、刷卡、密码等接收到错误码的错误码信息类型
	public final static byte COMM_ERR_CODE_UNRECOGNIZABLE_PACKAGE_TP = 0x11; // 不可识别的包类型
	public final static byte COMM_ERR_CODE_LRC_VERIFY_FAIL = 0x12;
	public final static byte COMM_ERR_CODE_PACKAGE_SN_REPEAT = 0x13;
	public final static byte COMM_ERR_CODE_UNRECOGNIZABLE_CMD = 0x14; // 不识别的指令
	public final static byte SDK_ERR_CODE_NULLPOINTEREXCEPTION = 0x21;
	public final static byte SDK_ERR_CODE_ARRAYINDEXOUTOFBOUNDSEXCEPTION = 0x22;
	public final static byte SDK_ERR_CODE_UNSUPPORTEDENCODINGEXCEPTION = 0x23;
	public final static byte SDK_ERR_CODE_OTHER = 0x24;
	/**
	 * Command result codes run from 0x01 to 0x0F; 0x0E and 0x0F are declared out of order, but
	 * both are mapped.
	 */
	public final static byte CMD_ERR_CODE_TMK_INEXISTENCE = 0x01;
	public final static byte CMD_ERR_CODE_WK_INEXISTENCE = 0x02;
	public final static byte CMD_ERR_CODE_CV_INVALID = 0x03;
	public final static byte CMD_ERR_CODE_PARAMS_INVALID = 0x04; // 参数错误
	public final static byte CMD_ERR_CODE_VARLEN_INVALID = 0x05; // 可变数据域长度错误
	public final static byte CMD_ERR_CODE_FRAMEFMT_INVALID = 0x06;
	public final static byte CMD_ERR_CODE_EXECUTION_FAIL = 0x07;
	public final static byte CMD_ERR_CODE_DB_FAIL = 0x08;
	public final static byte CMD_ERR_CODE_PRINTER_UNAVAILABLE = 0x09;
	public final static byte CMD_ERR_CODE_UNKNOWN_CMD = 0x0A;
	public final static byte CMD_ERR_CODE_LRC_VERIFY_FAIL = 0x0B;
	public final static byte CMD_ERR_CODE_TIMEOUT = 0x0C;
	public final static byte CMD_ERR_CODE_OTHER = 0x0D; // 其它异常
	public final static byte CMD_ERR_CODE_PARAMS_UNSUPPORT = 0x0F;
	public final static byte CMD_ERR_CODE_TERMINAL_LOCKED = 0x0E; //锁机
	public final static byte INPUTPIN_ERR_CODE_TIMEOUT = 0x41; // 输密超时
	public final static byte INPUTPIN_ERR_CODE_GIVE_UP= 0x42; // mPOS取消操作
	public static final byte CARD_READER_ERR_CODE_FAIL =0x31;      //读卡失败
	public static final byte CARD_READER_ERR_CODE_ENCRYPT_FAIL =0x32;       //读卡成功，加密失败
	public static final byte CARD_READER_ERR_CODE_TIMEOUT =0x33;      //读卡超时
	public static final byte CARD_READER_ERR_CODE_GIVE_UP =0x34;      //mpos取消读卡
	/**
	 * This code is in no table, so every category yields its fallback text for 0x43.
	 */
	public static final byte OFFLINE_TRADE_FULL = 0x43;

	/**
	 * Raw code returned by getErrCode; the description lives only in the message.
	 */
	private byte errCode;
	
	/**
	 * Keys are Byte, so lookups must pass a byte: get(errCode) with a byte parameter boxes to Byte
	 * and matches, but an int argument would box to Integer and never match.
	 */
	private static HashMap<Byte, String> commErrCode;
	private static HashMap<Byte, String> sdkErrCode;
	private static HashMap<Byte, String> cmdErrCode;
	private static HashMap<Byte, String> inputPinErrCode;
	private static HashMap<Byte, String> cardReaderErrCode;
	
	
	static {
		/*
		 * 以下代码的主要目的是为了根据错误代码获取对应的错误描述 
		 *  commErrCode：通讯类问题错误 
		 *  sdkErrCode：SDK执行问题错误 
		 */
		commErrCode = new HashMap<Byte, String>();
		commErrCode.put(COMM_ERR_CODE_UNRECOGNIZABLE_PACKAGE_TP, "不可识别的包类型");
		commErrCode.put(COMM_ERR_CODE_LRC_VERIFY_FAIL, "校验和错误");
		commErrCode.put(COMM_ERR_CODE_PACKAGE_SN_REPEAT, "包序号重复");
		commErrCode.put(COMM_ERR_CODE_UNRECOGNIZABLE_CMD, "不识别的指令");
		
		sdkErrCode = new HashMap<Byte, String>();
		sdkErrCode.put(SDK_ERR_CODE_NULLPOINTEREXCEPTION, "空指针异常");
		sdkErrCode.put(SDK_ERR_CODE_ARRAYINDEXOUTOFBOUNDSEXCEPTION, "数组越界异常");
		sdkErrCode.put(SDK_ERR_CODE_UNSUPPORTEDENCODINGEXCEPTION, "字符转码异常");
		sdkErrCode.put(SDK_ERR_CODE_OTHER, "SDK其他执行异常");
		
		cmdErrCode = new HashMap<Byte, String>();
		cmdErrCode.put(CMD_ERR_CODE_TMK_INEXISTENCE, "主密钥不存在");
		cmdErrCode.put(CMD_ERR_CODE_WK_INEXISTENCE, "工作密钥不存在");
		cmdErrCode.put(CMD_ERR_CODE_CV_INVALID, "CHECKVALUE错误");
		cmdErrCode.put(CMD_ERR_CODE_PARAMS_INVALID, "参数错误");
		cmdErrCode.put(CMD_ERR_CODE_VARLEN_INVALID, "可变数据域长度错误");
		cmdErrCode.put(CMD_ERR_CODE_FRAMEFMT_INVALID, "帧格式错误");
		cmdErrCode.put(CMD_ERR_CODE_EXECUTION_FAIL, "执行异常");
		cmdErrCode.put(CMD_ERR_CODE_DB_FAIL, "数据库操作失败");
		cmdErrCode.put(CMD_ERR_CODE_PRINTER_UNAVAILABLE, "无打印机");
		cmdErrCode.put(CMD_ERR_CODE_UNKNOWN_CMD, "未知指令");
		cmdErrCode.put(CMD_ERR_CODE_LRC_VERIFY_FAIL, "LRC校验失败");
		cmdErrCode.put(CMD_ERR_CODE_TIMEOUT, "交易超时");
		cmdErrCode.put(CMD_ERR_CODE_OTHER, "其它异常");
		cmdErrCode.put(CMD_ERR_CODE_PARAMS_UNSUPPORT,"暂不支持该参数");
		cmdErrCode.put(CMD_ERR_CODE_TERMINAL_LOCKED,"终端锁机");
		
		inputPinErrCode = new HashMap<Byte, String>();
		inputPinErrCode.put(INPUTPIN_ERR_CODE_TIMEOUT, "输密超时");
		inputPinErrCode.put(INPUTPIN_ERR_CODE_GIVE_UP, "mPOS取消输密");
		
		cardReaderErrCode = new HashMap<Byte,String>();
		cardReaderErrCode .put(CARD_READER_ERR_CODE_FAIL,"读卡失败");
		cardReaderErrCode .put(CARD_READER_ERR_CODE_ENCRYPT_FAIL,"读卡成功，加密失败");
		cardReaderErrCode .put(CARD_READER_ERR_CODE_TIMEOUT,"读卡超时");
		cardReaderErrCode .put(CARD_READER_ERR_CODE_GIVE_UP,"mPOS取消读卡");
	}
	
	/**
	 * Example: (CARD_READER_EXCEPTION, 0x33) reads cardReaderErrCode and gives 读卡超时, while
	 * (INPUT_PIN_EXCEPTION, 0x33) misses inputPinErrCode and gives 其他输密错误.
	 */
	public MPOSException(int exceptionType, byte errCode) {
		super(getErrDescription(exceptionType, errCode));
		this.errCode = errCode;
	}
	
	/**
	 * The category is not stored, so callers can later recover only the code and the message.
	 */
	public MPOSException(byte errCode, String errDescription) {
		super(errDescription);
		this.errCode = errCode;
	}
	
	public byte getErrCode() {
		return this.errCode;
	}
	
	/**
	 * Tests the category in this order: PIN, card reader, communication, SDK, then everything
	 * else.
	 */
	private static String getErrDescription(int exceptionType, byte errCode) {
		if (exceptionType == INPUT_PIN_EXCEPTION)  {
			String desc = inputPinErrCode.get(errCode);
			return desc == null ? "其他输密错误" : desc;
		}else if (exceptionType == CARD_READER_EXCEPTION){
			String desc  =cardReaderErrCode.get(errCode);
			return desc == null ? "其他读卡错误" : desc;
		} else if (exceptionType == COMM_EXCEPTION) {
			String desc = commErrCode.get(errCode);
			return desc == null ? "其他通讯错误" : desc;
		} else if (exceptionType == SDK_EXCEPTION) {
			String desc = sdkErrCode.get(errCode);
			return desc == null ? "其他执行异常" : desc;
		} else {
			// Reached for CMD_EXCEPTION and for any type outside 1, 3, 4 and 5; for example, type
			// 0 with code 0x0C gives 交易超时.
			String desc = cmdErrCode.get(errCode);
			return desc == null ? "其他指令操作错误" : desc;
		}
	}

}
