/*
 * Checks a response laid out as business data followed by a 16-byte MAC, with no bitmap or length
 * prefixes. Both entry points hash the XOR string of the data plus a key chosen from the mode and
 * the data; parse returns the '|' segments and parseExt returns the raw bytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;

public class MobileMsgParser {

	/**
	 * In login mode a first segment of "00" selects publicKey; otherwise the key is Md5.getTimeKey
	 * of the last segment, e.g. "01|x|T" uses getTimeKey("T").
	 */
	public static String[] parse(PhoneMacMode mode, PhoneBitmap bitmap,
			String publicKey, byte[] value) throws PackException {
		String[] busiData = null;
		try {
			byte[] busiDataByte = getBusinessData(value);
			byte[] macByte = getMacData(value);
			
			MeA.i("res bussiness data:"+new String(busiDataByte));
			
			busiData = new String(busiDataByte).split("\\|");
			if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(mode) == 0) {// 非登录请求
				if (!verifyMac(Md5.getTimeKey(busiData[busiData.length - 1]), busiDataByte, macByte)) {
					throw new MacCheckException(0x01);
				}
			} else {// 登录请求
				String key = "00".equals(busiData[0])?publicKey:Md5.getTimeKey(busiData[busiData.length - 1]);
				if (!verifyMac(key, busiDataByte, macByte)) {
					throw new MacCheckException(0x01);
				}
			}
		} catch (MacCheckException e) {
			// Passed on as is so that a MAC mismatch is not reported as a structure error; other
			// failures, such as a frame under 16 bytes, become PackException.
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}

		return busiData;
	}

	public static byte[] parseExt(PhoneMacMode mode, PhoneBitmap bitmap,
			String publicKey, byte[] value) throws PackException {
		try {
			byte[] busiDataByte = getBusinessData(value);
			byte[] macByte = getMacData(value);
			// Only two bytes are compared with "00", so a first segment "001" selects publicKey
			// here but not in parse; fewer than two bytes throws.
			String code = new String(busiDataByte, 0, 2);

			if (PhoneMacMode.MSG_MAC_TYPE_LOGIN.compareTo(mode) == 0) {
				if (!"00".equals(code)) {
					String data = new String(busiDataByte);
					String[] busiData = data.split("\\|");
					publicKey=Md5.getTimeKey(busiData[busiData.length - 1]);
				}
				if (!verifyMac(publicKey, busiDataByte, macByte)) {
					throw new MacCheckException(0x01);
				}
			} else {
				String[] busiData = new String(busiDataByte).split("\\|");
				if (!verifyMac(Md5.getTimeKey(busiData[busiData.length - 1]), busiDataByte, macByte)) {
					throw new MacCheckException(0x01);
				}
			}

			return busiDataByte;
		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
	}


	private static boolean verifyMac(String publicKey, byte[] source,
			byte[] mac) throws Exception {
		String macHex = ISO8583Utile.bytesToHexString(mac);
		String sourceHexStr = ISO8583Utile.getXorString(source);
		MeA.i("sourceHexStr:" + sourceHexStr);

		// Compared case-insensitively with the received MAC in hex.
		String macHexStr = Md5.getMd5Str(sourceHexStr+publicKey);
		MeA.i("macHexStr:" + macHexStr);
		if (!macHexStr.equalsIgnoreCase(macHex)) { // 拿到的mac和自己算的mac不一致
			return false;
		}
		return true;
	}

	private static byte[] getBusinessData(byte[] value) throws Exception {
		// All but the last 16 bytes; exactly 16 gives empty data.
		byte[] field4 = new byte[value.length - 16];

		System.arraycopy(value, 0, field4, 0, field4.length);
		
		return field4;
	}

	private static byte[] getMacData(byte[] value) throws Exception {

		byte[] macData = new byte[16];
		System.arraycopy(value, value.length - 16, macData, 0, 16);

		return macData;
	}
}
