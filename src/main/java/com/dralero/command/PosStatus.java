/*
 * Decodes a terminal status reply into three status flags and four text fields. The constructor
 * sets them all once from fixed offsets, and plain getters and setters read them back.
 */
package com.dralero.command;

import java.io.UnsupportedEncodingException;

public class PosStatus {
	//0：未初始化    1:已初始化
	private int initStatus;
	//0：未签到    1:已签到
	private int signStatus;
	//0：无需冲正    1:需要冲正
	private int reverseStatus;
	//终端序列号
	private String termSn;
	//终端标识号
	private String termNo;
	//终端软件版本信息
	private String softVersion;
	//终端参数数据版本号
	private String paramVersion;
	
	/**
	 * Bytes 0-2 are the init, sign-in and reversal flags, 3-12 the serial (10), 13-20 the terminal
	 * ID (8), 21-31 the software version (11) and 32-42 the parameter version (11); data shorter
	 * than 43 bytes makes arraycopy throw.
	 */
	public PosStatus(byte[] data) {
		super();
		// Each status byte is widened with sign extension, so 0xFF would be stored as -1.
		this.setInitStatus(data[0]);
		this.setSignStatus(data[1]);
		this.setReverseStatus(data[2]);
		byte[] sn = new byte[10];
		byte[] no=  new byte[8];
		byte[] softVer=new byte[11];
		byte[] paramVer=new byte[11];
		System.arraycopy(data,3,sn,0,sn.length);
		System.arraycopy(data,13,no,0,no.length);
		System.arraycopy(data,21,softVer,0,softVer.length);
		System.arraycopy(data,32,paramVer,0,paramVer.length);
		
		// Every byte of each slice is decoded, padding included; if GBK is unavailable the first
		// call throws, so all four strings stay null.
		try {
			this.setTermSn(new String(sn, "GBK"));
			this.setTermNo(new String(no, "GBK"));
			this.setSoftVersion(new String(softVer, "GBK"));
			this.setParamVersion(new String(paramVer, "GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public int getSignStatus() {
		return signStatus;
	}
	public void setSignStatus(int signStatus) {
		this.signStatus = signStatus;
	}
	public int getReverseStatus() {
		return reverseStatus;
	}
	public void setReverseStatus(int reverseStatus) {
		this.reverseStatus = reverseStatus;
	}
	public int getInitStatus() {
		return initStatus;
	}
	public void setInitStatus(int initStatus) {
		this.initStatus = initStatus;
	}

	public String getTermSn() {
		return termSn;
	}

	public void setTermSn(String termSn) {
		this.termSn = termSn;
	}

	public String getTermNo() {
		return termNo;
	}

	public void setTermNo(String termNo) {
		this.termNo = termNo;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getParamVersion() {
		return paramVersion;
	}

	public void setParamVersion(String paramVersion) {
		this.paramVersion = paramVersion;
	}
}
