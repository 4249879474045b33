/*
 * Splits a received message into its business data and trailing 16-byte MAC, checks the MAC, and
 * returns the data either as "|"-separated strings or as raw bytes. The key comes from the last
 * "|" segment via Md5.getTimeKey, and the MAC must equal the MD5 hex of the data's XOR string plus
 * that key.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;

public class LsyMobileMsgParser {

	public static String[] parse(PhoneBitmap bitmap, String logininfo,
			byte[] result) throws PackException {
		try {
			// 1.对返回结果进行解析
			byte[] field4ByteArr = getBusinessData(result);
			// 2.提取MAC
			byte[] macByteArr = getMacData(result);

			String responseStr = new String(field4ByteArr);
			AppConfig.logInfo("res bussiness data:" + responseStr);
			String[] info = responseStr.split("\\|");
			// 3.mac校验
			String key = Md5.getTimeKey(info[info.length - 1]);
			if (!verifyMac(key, field4ByteArr, macByteArr)) {
				throw new MacCheckException(1);
			} else {
				// 4.返回解析后的报文(String[])
				return info;
			}
		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a response under 16 bytes or a last segment under 13
			// characters, becomes a generic PackException.
			throw new PackException("phone msg's structure error");
		}
	}

	public static byte[] parseExt(PhoneBitmap bitmap, String logininfo,
									byte[] result) throws PackException {
		try {
			// 1.对返回结果进行解析
			byte[] field4ByteArr = getBusinessData(result);
			// 2.提取MAC
			byte[] macByteArr = getMacData(result);

			String responseStr = new String(field4ByteArr);
			String[] info = responseStr.split("\\|");
			// 3.mac校验
			String key = Md5.getTimeKey(info[info.length - 1]);
			if (!verifyMac(key, field4ByteArr, macByteArr)) {
				throw new PackException("mac check error");
			} else {
				// 4.返回字节文数组
				return field4ByteArr;
			}
		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
	}
	
	/**
	 * 校验mac
	 * 
	 * @param macKey
	 *            md5Key
	 * @param field4ByteArr
	 * @param macByteArr
	 */
	private static boolean verifyMac(String macKey, byte[] field4ByteArr,
			byte[] macByteArr) throws Exception {
		String macHexStr = ISO8583Utile.bytesToHexString(macByteArr);
		String sourceHexStr = ISO8583Utile.getXorString(field4ByteArr);
		AppConfig.logInfo("sourceHexStr:" + sourceHexStr);
		String checkHexStr = sourceHexStr + macKey;
		String signature = Md5.getMd5Str(checkHexStr);
		AppConfig.logInfo("macHexStr:" + signature);
		// Compared case-insensitively, so either hex case from bytesToHexString matches.
		if (!signature.equalsIgnoreCase(macHexStr)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取返回报文中的业务数据
	 */
	private static byte[] getBusinessData(byte[] res) throws Exception {
		// A 40-byte response gives bytes 0 to 23 as data and 24 to 39 as MAC; under 16 bytes the
		// array size is negative and creation fails.
		byte[] resultByteArr = new byte[res.length - 16];
		System.arraycopy(res, 0, resultByteArr, 0, resultByteArr.length);
		return resultByteArr;
	}

	/**
	 * 获取返回报文中的mac
	 */
	private static byte[] getMacData(byte[] res) throws Exception {
		byte[] resultByteArr = new byte[16];
		System.arraycopy(res, res.length - 16, resultByteArr, 0, 16);
		return resultByteArr;
	}
}
