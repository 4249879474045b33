/*
 * Holds descriptive data about one POS device: identification strings, versions, a device type, a
 * raw byte array and a set of capability flags. It is a mutable bean with only the implicit
 * no-argument constructor. Each field starts as null or false and changes only through its setter.
 * Every getter returns whatever was last stored, with no validation or defaults applied.
 */
package com.newland.controller.common;

import com.newland.mtype.DeviceType;

/**
 * 设备详细信息
 */
public class POSDetailInfo{
	private String VID;//厂商编号
	private DeviceType PID;//产品编号
	/**
	 * Kept apart from PID: PID holds a DeviceType value, while this field holds raw bytes.
	 */
	private byte[] PIDNums;//产品具体编号
	private String SN;//设备序列号
	private String CSN;//产品个性化序列号
	private String BootVersion;//BOOT版本版本
	private String firmwareVer;//固件版本
	private String appVer;//应用版本
	private String KSN;//密钥序列号
	private String customSN ;//设备自定义编号
	private String udid;//UNIQUE DEVICE IDENTIFIER
	/**
	 * Each capability flag is a primitive boolean, so a flag that was never set reads as false,
	 * the same as an explicit "not supported"; callers cannot tell the two apart.
	 */
	private boolean isSupportOffLine;//是否支持POS机脱机操作
	private boolean isSupportLCD;//是否有显示装置
	private boolean isSupportPrint;//是否有打印装置
	private boolean isSupportMagCard;//是否有磁条卡读卡器
	private boolean isSupportICCard;//是否有IC卡读卡器
	private boolean isSupportQuickPass; //是否支持闪付
	private boolean isSupportBlueTooth; // 是否支持蓝牙
	private boolean isSupportUSB; // 是否支持USB
    private boolean isSupportAudio;//是否支持音频
	private boolean isFactoryModel; // 是否工厂模式

	public String getAppVer() {
		return appVer;
	}
	public String getBootVersion() {
		return BootVersion;
	}
	public String getCSN() {
		return CSN;
	}
	public String getCustomSN() {
		return customSN;
	}
	public String getFirmwareVer() {
		return firmwareVer;
	}
	public String getKSN() {
		return KSN;
	}
	public DeviceType getPID() {
		return PID;
	}
	/**
	 * Returns the stored array itself, not a copy, so writes made through the result change this
	 * object's value.
	 */
	public byte[] getPIDNums() {
		return PIDNums;
	}
	public String getSN() {
		return SN;
	}
	public String getUdid() {
		return udid;
	}
	public String getVID() {
		return VID;
	}
	
	/**
	 * Boolean getters keep the field's is-prefix as the method name while the matching setters
	 * drop it, e.g. field isSupportUSB pairs with isSupportUSB() and setSupportUSB(boolean).
	 */
	public boolean isFactoryModel() {
		return isFactoryModel;
	}
	public boolean isSupportAudio() {
		return isSupportAudio;
	}
	public boolean isSupportBlueTooth() {
		return isSupportBlueTooth;
	}
	public boolean isSupportICCard() {
		return isSupportICCard;
	}
	public boolean isSupportLCD() {
		return isSupportLCD;
	}
	public boolean isSupportMagCard() {
		return isSupportMagCard;
	}
	public boolean isSupportOffLine() {
		return isSupportOffLine;
	}
	public boolean isSupportPrint() {
		return isSupportPrint;
	}
	public boolean isSupportQuickPass() {
		return isSupportQuickPass;
	}
	public boolean isSupportUSB() {
		return isSupportUSB;
	}
	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}
	public void setBootVersion(String bootVersion) {
		// Assigns without this. because the parameter bootVersion differs in case from the field
		// BootVersion; the setters for CSN, KSN, PID, PIDNums, SN and VID rely on the same case
		// difference.
		BootVersion = bootVersion;
	}
	public void setCSN(String cSN) {
		CSN = cSN;
	}
	public void setCustomSN(String customSN) {
		this.customSN = customSN;
	}
	public void setFactoryModel(boolean isFactoryModel) {
		this.isFactoryModel = isFactoryModel;
	}
	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVer = firmwareVer;
	}
	public void setKSN(String kSN) {
		KSN = kSN;
	}
	public void setPID(DeviceType pID) {
		PID = pID;
	}
	public void setPIDNums(byte[] pIDNums) {
		// Stores the caller's array reference, so later writes to that array by the caller show
		// through getPIDNums.
		PIDNums = pIDNums;
	}
	public void setSN(String sN) {
		SN = sN;
	}
	public void setSupportAudio(boolean isSupportAudio) {
		this.isSupportAudio = isSupportAudio;
	}
	public void setSupportBlueTooth(boolean isSupportBlueTooth) {
		this.isSupportBlueTooth = isSupportBlueTooth;
	}
	public void setSupportICCard(boolean isSupportICCard) {
		this.isSupportICCard = isSupportICCard;
	}
	public void setSupportLCD(boolean isSupportLCD) {
		this.isSupportLCD = isSupportLCD;
	}
	public void setSupportMagCard(boolean isSupportMagCard) {
		this.isSupportMagCard = isSupportMagCard;
	}
	public void setSupportOffLine(boolean isSupportOffLine) {
		this.isSupportOffLine = isSupportOffLine;
	}
	public void setSupportPrint(boolean isSupportPrint) {
		this.isSupportPrint = isSupportPrint;
	}
	public void setSupportQuickPass(boolean isSupportQuickPass) {
		this.isSupportQuickPass = isSupportQuickPass;
	}
	public void setSupportUSB(boolean isSupportUSB) {
		this.isSupportUSB = isSupportUSB;
	}
	public void setUdid(String udid) {
		this.udid = udid;
	}
	public void setVID(String vID) {
		VID = vID;
	}
	
}
