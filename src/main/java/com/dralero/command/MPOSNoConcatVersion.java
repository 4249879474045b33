/*
 * Parses a fixed-layout version block from the terminal. Bytes 0–31 hold the serial number, 32 the
 * personalisation flag, 33–34 hardware and 35–36 software version, 37–44 the KSN, 45–46 the
 * product id, 47 the vendor id, 48–55 the model, 56–63 module status and 65–66 the offline trade
 * count. Each getter reads its bytes from verInfo when called and caches the result in a field.
 * verInfo must hold at least 67 bytes for every getter to succeed.
 */
package com.dralero.command;

import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * mpos版本信息解析
 */
public class MPOSNoConcatVersion implements Serializable {

	public MPOSNoConcatVersion(byte[] verInfo) {
		Log.d("MPOSVersion", "版本信息数据源:" + HexUtil.toString(verInfo));
		this.verInfo = verInfo;
	}

	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 1L;
	private byte[] verInfo;// 版本信息数据源

	private boolean isInit;
	private String hardwareVer;
	private String softwareVer;
	private byte[] productId;
	private int vendorID;
	private String MPOSSN;
	private byte[] KSN;
	private byte[] modulesStatus;
	private String MPOSModel;
	private int OffLineTradeCount;

	/**
	 * 将版本信息中的版本位格式化
	 * 
	 * @param hardwareVer
	 * @return
	 */
	private String formatVer(String hardwareVer) {
		// Turns a hex string such as "1203" into "1.20 Build 03". The string needs at least 4
		// characters.
		String result = hardwareVer.substring(0, 1) + "." + hardwareVer.substring(1, 3) + " Build 0"
				+ hardwareVer.substring(3, 4);
		return result;
	}

	/**
	 * 截取出mpos的sn号
	 * 
	 * @return
	 */
	public String getCMPOSSN() {
		byte[] posSN = new byte[32];
		System.arraycopy(verInfo, 0, posSN, 0, 32);
		// Keeps the serial bytes up to the first 0x00. For example, 'A','B',0x00,… yields 2 bytes;
		// with no zero byte all 32 are kept.
		byte[] newBytes = new byte[0];
		// --------------剔除32位数据结尾的数据00
		for (int i = 0; i < posSN.length; i++) {
			// 结束符 = 0x00 则结束
			if (posSN[i] == 0x00) {
				break;
			} else {
				newBytes = ByteUtil.append(newBytes, posSN[i]);
			}
		}
		Log.d(HexUtil.toString(newBytes));
		try {
			// Decoded as GBK; on an encoding exception MPOSSN keeps its earlier value, which may
			// be null.
			MPOSSN = StringUtil.byteTostrGBK(newBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion", "解析出 MPOSSN:" + MPOSSN);
		return MPOSSN;
	}

	/**
	 * 解析出设备的厂商id
	 * 
	 * @return
	 */
	public int getVendorID() {
		// The byte is signed, so values of 0x80 and above come out negative; 0x90 gives -112.
		vendorID = verInfo[47];
		Log.d("MPOSVersion", "解析出 厂商标识:" + vendorID);
		return vendorID;
	}

	/**
	 * 解析出设备的产品id
	 * 
	 * @return
	 */
	public byte[] getProductId() {
		productId = new byte[2];
		System.arraycopy(verInfo, 45, productId, 0, 2);
		Log.d("MPOSVersion", "解析出 产品标识:" + StringUtil.byte2HexStr(productId));
		return productId;
	}

	/**
	 * 解析出硬件版本
	 * 
	 * @return
	 */
	public String getHardWarever() {
		byte[] verBytes = new byte[2];
		System.arraycopy(verInfo, 33, verBytes, 0, 2);
		Log.d("MPOSVersion", "解析出 Ver:" + HexUtil.toString(verBytes));
		hardwareVer = formatVer(HexUtil.toString(verBytes));
		Log.d("MPOSVersion", "解析出 hardwareVer:" + hardwareVer);
		return hardwareVer;
	}

	/**
	 * 获取软件版本
	 * 
	 * @return
	 */
	public String getSoftwareVer() {
		byte[] verBytes = new byte[2];
		System.arraycopy(verInfo, 35, verBytes, 0, 2);
		softwareVer = formatVer(HexUtil.toString(verBytes));
		Log.d("MPOSVersion", "解析出 softwareVer:" + softwareVer);
		return softwareVer;
	}

	/**
	 * 解析出设备的KSN
	 * 
	 * @return 8字节KSN
	 */
	public byte[] getKSN() {
		KSN = new byte[8];
		System.arraycopy(verInfo, 37, KSN, 0, 8);
		Log.d("MPOSVersion", "解析出密钥序列号:" + HexUtil.toString(KSN));
		return KSN;
	}
	public void setKSN(byte[] ksn){
		this.KSN = ksn;
	}

	/**
	 * 获取模块状态信息
	 * 
	 * @return
	 */
	public byte[] getModulesStatus() {
		modulesStatus = new byte[8];
		System.arraycopy(verInfo, 56, modulesStatus, 0, 8);
		Log.d("MPOSVersion", "解析出硬件模块状态:" + HexUtil.toString(modulesStatus));
		return modulesStatus;
	}

	/**
	 * 是否初始化
	 * 
	 * @return
	 */
	public boolean isInit() {
		// isInit is only ever set to true, so once byte 32 has been seen as 0x01 later calls keep
		// returning true.
		if (verInfo[32] == 0x01) {
			this.isInit = true;
		}
		Log.d("MPOSVersion", "个性化标志位 = " + verInfo[32] + "\n    解析出 isInit:" + isInit);

		return isInit;
	}

	/**
	 * 获取设备型号
	 * 
	 * @return
	 */
	public String getMPOSModel() {
		byte[] pos = new byte[8];
		System.arraycopy(verInfo, 48, pos, 0, 8);
		Log.d("MPOSVersion", "解析出设备型号:" + StringUtil.byte2HexStr(pos));
		try {
			// Decodes all 8 model bytes without trimming at 0x00, unlike the serial number.
			MPOSModel = StringUtil.byteTostrGBK(pos);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion", "解析出设备型号:" + MPOSModel);
		return MPOSModel;
	}

	/**
	 * 解析出脱机交易笔数（N）
	 * 
	 * @return
	 */
	public int getOffLineTradeCount() {
		byte[] pos = new byte[2];
		System.arraycopy(verInfo, 65, pos, 0, 2);
		Log.d("MPOSVersion", "解析出脱机交易笔数:" + StringUtil.byte2HexStr(pos));
		// Big-endian unsigned 16-bit value: 0x01, 0x2C gives 300.
		OffLineTradeCount = pos[0] << 8 & 0xff00
				| pos[1] & 0xff;
		return OffLineTradeCount;
	}
}
