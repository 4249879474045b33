/*
 * Holds the fields reported when the terminal is initialised and fills the serial number from the
 * version data that a Command object reads from the device. EquipmentInitializationUplink is the
 * only method; it sets posSN and leaves every other field at its default.
 */
package com.dralero.cardmpos;

import com.dralero.command.Command;
import com.dralero.command.MPOSVersion;

public class MPOSManage {
	private static String TAG = MPOSManage.class.getSimpleName();
	private Command command = new Command();

	public MPOSManage() {
	}

	/*******************************************************************************************************
	 * 说明：设备初始化上传
	 */
	// 错误码
	private String responseCode;
	// 商户编号
	private String merchantNumber;
	// 商户名称
	private String merchantName;
	// POS编号
	private String terminalNumber;
	// POS终端序列号
	private String posSN;
	// POS设备序列号
	private String serialNumber;
	// POS程序版本号
	private String posProgramVersion;
	// POS支持命令
	private Byte commandType;
	// POS支持命令的类型编号
	private Byte commandNumber;
	// 秘钥更新时间
	private String secretKeyUpdateTime;
	// 终端当前时间
	private String terminalTime;
	// 有效记录数：当前POS中保存的有效记录数，包括签到记录、冲正记录和电子现金记录
	private int effectiveRecordNumber;
	// 剩余空间：剩余空间可用于存储笔数
	private int remainSpaceRecordNumber;
	// 记录大小：保存的每笔记录都是固定长度,POS中每笔记录的长度。
	private int recordSize;

	/**
	 * Asks command.getMPOSVerion() for the version; an exception is printed and leaves mv null, so
	 * posSN keeps its old value. The method returns null on every path.
	 */
	public byte[] EquipmentInitializationUplink() {
		MPOSVersion mv = null;
		try {
			mv = command.getMPOSVerion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mv != null) {
			posSN = mv.getCMPOSSN();
		}
		return null;

	}
}
