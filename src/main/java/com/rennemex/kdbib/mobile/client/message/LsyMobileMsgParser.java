/*
 * Checks and unpacks a received message. The last 16 bytes are taken as the MAC and the bytes
 * before them as business data. The data is split on "|", and a time key is cut from the last
 * segment. The MAC is recomputed as the MD5 of the data's XOR string plus that key. parse returns
 * the split segments, parseExt returns the raw data bytes, and neither reads bitmapMark or
 * field8MsgMACKey.
 */
package com.rennemex.kdbib.mobile.client.message;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;

// 此类暂停使用
@Deprecated
public class LsyMobileMsgParser {

	public static String[] parse(PhoneBitmap bitmapMark, String field8MsgMACKey, byte[] data)
			throws PackException {
		String[] result = null;
		byte[] field4BusinessDataCodeByte = null;
		try {
			field4BusinessDataCodeByte = getBusinessData(data);
			byte[] macData = getMacData(data);
			AppConfig2.logInfo("res bussiness data:" + new String(field4BusinessDataCodeByte));
			result = new String(field4BusinessDataCodeByte).split("\\|");
			// The last segment must be at least 13 characters for getTimeKey; a shorter one throws
			// StringIndexOutOfBoundsException, which the generic catch below reports as a
			// structure error.
			if(!verifyMac(Md5.getTimeKey(result[result.length - 1]), 
					field4BusinessDataCodeByte, macData)){
				throw new MacCheckException(1);
			}
		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a message under 16 bytes, is reported as a PackException.
			throw new PackException("phone msg's structure error");
		}
		return result;
	}
	
	public static byte[] parseExt(PhoneBitmap bitmapMark, String field8MsgMACKey, byte[] data)
			throws PackException {
		byte[] field4BusinessDataCodeByte = null;
		try {
			field4BusinessDataCodeByte = getBusinessData(data);
			byte[] macData = getMacData(data);
			String[] result = new String(field4BusinessDataCodeByte).split("\\|");
			if(!verifyMac(Md5.getTimeKey(result[result.length - 1]), 
					field4BusinessDataCodeByte, macData)){
				throw new PackException("mac check error");
			}
		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
		return field4BusinessDataCodeByte;
	}
	/**
	 * MAC的字符串组装格式
	 * @param timeKey 时间特征秘钥
	 * @param msgBody 报文主体
	 * @param macBody 实际MAC部分
	 * @return 包含时间特征秘钥的MAC校验结果
	 * @throws Exception
	 */
	private static boolean verifyMac(String timeKey, byte[] msgBody, byte[] macBody) throws Exception{
		String recievedMAC = ISO8583Utile.bytesToHexString(macBody);

		String sourceHexStr = ISO8583Utile.getXorString(msgBody);
		AppConfig2.logInfo("sourceHexStr:" + sourceHexStr);

		sourceHexStr = sourceHexStr + timeKey;
		String macHexStr = Md5.getMd5Str(sourceHexStr);
		AppConfig2.logInfo("macHexStr:" + macHexStr);

		// Compares hex strings ignoring case, so uppercase or lowercase received hex both match.
		return macHexStr.equalsIgnoreCase(recievedMAC);
	}

	private static byte[] getBusinessData(byte[] data) throws Exception {
		// With fewer than 16 bytes the size goes negative and NegativeArraySizeException is
		// thrown.
		byte[] field4BusinessDataCodeByte = new byte[data.length - 16];
		System.arraycopy(data, 0, field4BusinessDataCodeByte, 0, field4BusinessDataCodeByte.length);
		return field4BusinessDataCodeByte;
	}
	private static byte[] getMacData(byte[] data) throws Exception {
		int macBasicSymbolStartPostion = data.length - 16;
		byte[] field8MsgMACCodeByte = new byte[16];
		System.arraycopy(data, macBasicSymbolStartPostion, field8MsgMACCodeByte, 0, 16);
		return field8MsgMACCodeByte;
	}
}
