/*
 * Wraps the raw version block a card terminal returns and decodes its fields on demand. The block
 * has a fixed layout: bytes 0-31 serial, 32 personalisation flag, 33-34 hardware version, 35-36
 * software version, 37-44 KSN, 45-46 product ID, 47 vendor ID, 48-55 model and 56-63 module
 * status, so every getter needs at least 64 bytes. Each getter re-reads verInfo on every call and
 * stores the result in its matching field.
 */
package com.dralero.command;

import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 
 *          版本信息,MPOS返回操作后的结果封装
 *
 */
public class MPOSVersion implements Serializable {
	static final long serialVersionUID = 1L;
	private boolean isInit;//个性化标志位
	private byte[] KSN;
	private String MPOSSN;
	private int vendorID;//厂商标识
	private byte[] productId;
	private String hardwareVer;//硬件版本
	private String softwareVer;//软件版本
	private String MPOSModel;//设备型号
	private byte[] modulesStatus;//模块状态
    /*
32byte：MPOS设备序列号（以0结尾）
1byte ：个性化标志（1为已个性化）
2byte ：硬件版本
2byte ：软件版本
8byte ：密钥KSN
2byte ：产品标识
1byte ：厂商标识
8byte ：设备型号
8byte ：模块状态
    */
    private byte[] verInfo;

	/**
	 * Keeps the caller's array itself without copying it, so later changes to that array show up
	 * in what the getters decode.
	 */
	public MPOSVersion(byte[] verInfo){
		Log.d("MPOSVersion", "版本信息数据源:"+HexUtil.toString(verInfo));
		this.verInfo=verInfo;
	}
	//"1009" -> "1.00 Build 09"
	String formatVer(String str){
		// Needs at least four characters or substring throws; a literal zero is put before the
		// fourth character, so the build is shown as one digit after "0".
		return str.substring(0,1)+"."+str.substring(1,3)+" Build 0"+str.substring(3,4);
	}
	public String getCMPOSSN() {
		byte[] DMPOSSN=new byte[32];
		System.arraycopy(verInfo, 0, DMPOSSN, 0, 32);
		byte[] dataByte=new byte[0];
		// Stops at the first zero byte; if none of the 32 bytes is zero, the whole slice becomes
		// the serial.
		for (int i = 0; i < DMPOSSN.length; i++) {
			if (DMPOSSN[i]==0) {
				break;
			}
			dataByte=ByteUtil.append(dataByte, DMPOSSN[i]);
		}
		Log.d(HexUtil.toString(dataByte));
		try {
			String str=StringUtil.byteTostrGBK(dataByte);
			MPOSSN=str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion", "解析出 MPOSSN:"+MPOSSN);
		return MPOSSN;
	}
	public int getVendorID() {
		// The byte is sign-extended, so 0x80 to 0xFF come back as -128 to -1.
		vendorID=verInfo[47];
		Log.d("MPOSVersion", "解析出 厂商标识:"+vendorID);
		return vendorID;
	}
	public byte[] getProductId() {
		productId=new byte[2];
		System.arraycopy(verInfo, 45, productId, 0, 2);
		Log.d("MPOSVersion", "解析出 产品标识:"+StringUtil.byte2HexStr(productId));
		return productId;
	}
	public String getHardWarever() {
		byte[] hardWareVer=new byte[2];
		System.arraycopy(verInfo, 33, hardWareVer, 0, 2);
		Log.d("MPOSVersion", "解析出 Ver:"+HexUtil.toString(hardWareVer));
		hardwareVer = formatVer(HexUtil.toString(hardWareVer));
		Log.d("MPOSVersion", "解析出 hardwareVer:"+hardwareVer);
		return hardwareVer;
	}

	public String getSoftwareVer() {
		byte[] softwareVer=new byte[2];
		System.arraycopy(verInfo, 35, softwareVer, 0, 2);
		this.softwareVer = formatVer(HexUtil.toString(softwareVer));
		Log.d("MPOSVersion", "解析出 softwareVer:"+this.softwareVer);
		return this.softwareVer;
	}

	public byte[] getKSN() {
		// Overwrites KSN from verInfo on every call, so a value given to setKSN is replaced here.
		KSN=new byte[8];
		System.arraycopy(verInfo, 37, KSN, 0, 8);
		Log.d("MPOSVersion", "解析出密钥序列号:"+HexUtil.toString(KSN));
		return KSN;
	}
	public void setKSN(byte[] kSN) {
		KSN = kSN;
	}
	public byte[] getModulesStatus() {
		modulesStatus=new byte[8];
		System.arraycopy(verInfo, 56, modulesStatus, 0, 8);
		Log.d("MPOSVersion", "解析出硬件模块状态:"+HexUtil.toString(modulesStatus));
		return modulesStatus;
	}

	public boolean isInit() {
		// Only exactly 0x01 sets the flag; any other value leaves isInit as it was, which is false
		// unless an earlier call set it.
		if (verInfo[32]==0x01) {
			isInit=true;
		}
		Log.d("MPOSVersion", "个性化标志位 = "+verInfo[32]+
				"\n    解析出 isInit:"+isInit);
		return isInit;
	}
	public String getMPOSModel() {
		byte[] mModel=new byte[8];
		System.arraycopy(verInfo, 48, mModel, 0, 8);
		Log.d("MPOSVersion", "解析出设备型号:"+StringUtil.byte2HexStr(mModel));
		try {
			// Passes all 8 bytes, unlike the serial, which is cut at the first zero byte.
			String str = StringUtil.byteTostrGBK(mModel);
			this.MPOSModel = str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion", "解析出设备型号:"+this.MPOSModel);
		return this.MPOSModel;
	}
}
