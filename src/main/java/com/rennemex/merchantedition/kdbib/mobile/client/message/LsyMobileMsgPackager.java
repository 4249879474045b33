/*
 * Builds one outgoing phone message in a fixed 20480-byte work buffer and returns a copy trimmed
 * to the bytes written. The layout is the bitmap byte, then each field the bitmap marks present in
 * order 1 to 7, each but field 1 preceded by its length, and last a 16-byte MD5 signature as field
 * 8. Fields 1, 5 and 8 must be present in the bitmap; a present field whose value is null, or an
 * empty string for fields 2, 3 and 5 to 7, raises PackException.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import android.text.TextUtils;

import com.rennemex.kdbib.mobile.client.message.ByteUtil;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class LsyMobileMsgPackager {
	// 1域 请求类型
	private final static int FIELD1_REQUEST_TYPE = 1;
	// 2域 操作员编号
	private final static int FIELD2_OPERATOR_CODE = 2;
	// 3域 登陆key
	private final static int FIELD3_LOGIN_KEY = 3;
	// 4域 业务数据
	private final static int FIELD4_BUSINESS_DATA = 4;
	// 5域 手机MAC地址
	private final static int FIELD5_PHONE_MAC = 5;
	// 6域 保留域
	private final static int FIELD6_RESERVED = 6;
	// 7域 保留域
	private final static int FIELD7_RESERVED = 7;
	/**
	 * 1024 * 20 = 20480 bytes; a message that would run past it makes System.arraycopy throw
	 * IndexOutOfBoundsException rather than PackException.
	 */
	private final static int MAXLENGTH = 1024 * 20;
	
	public static byte[] makePhoneMsg(PhoneBitmap bitmap,
			String field2OperatorCode, String field3LoginKey,
			byte[] field4BusinessData, String field5PhoneMAC,
			String field6Reserved, String field7Reserved, String macKey, String createTime)
			throws PackException {

		byte[] buffer = new byte[MAXLENGTH];
		int offset = 0;

		// Byte 0 holds the bitmap and is left out of the range signed for field 8.
		buffer[offset++] = bitmap.getValue();
		// 第一个域 请求类型 不能为空
		if (bitmap.exist(FIELD1_REQUEST_TYPE)) {
			// The message type bytes go in with no length prefix, unlike every later field.
			String msgType = bitmap.getMsgType(bitmap);
			System.arraycopy(msgType.getBytes(), 0, buffer, offset, msgType
					.getBytes().length);
			offset += msgType.getBytes().length;

		} else {
			throw new PackException("PhoneBitmap can not be null");
		}
		// 第二个域 操作员编号
		if (bitmap.exist(FIELD2_OPERATOR_CODE)) {
			if (TextUtils.isEmpty(field2OperatorCode)) {
				throw new PackException("field2OperatorCode can not be null");
			}
			byte[] temp = field2OperatorCode.getBytes();

			// One length unit from int2bcd precedes the value; getBytes uses the platform default
			// charset, so the length counts encoded bytes, not characters.
			byte[] lengthBuffer = ByteUtil.int2bcd(temp.length, 1);
			System.arraycopy(lengthBuffer, 0, buffer, offset, lengthBuffer.length);
			offset += lengthBuffer.length;

			System.arraycopy(temp, 0, buffer, offset, temp.length);
			offset += temp.length;
		}
		// 第三个域 登陆key
		if (bitmap.exist(FIELD3_LOGIN_KEY)) {
			if (TextUtils.isEmpty(field3LoginKey)) {
				throw new PackException("field3LoginKey can not be null");
			}
			byte[] temp = field3LoginKey.getBytes();

			byte[] lengthBuffer = ByteUtil.int2bcd(temp.length, 1);
			System.arraycopy(lengthBuffer, 0, buffer, offset, lengthBuffer.length);
			offset += lengthBuffer.length;

			System.arraycopy(temp, 0, buffer, offset, temp.length);
			offset += temp.length;
		}
		// 第四个域 业务数据 不能为空
		if (bitmap.exist(FIELD4_BUSINESS_DATA)) {
			if (field4BusinessData == null) {
				throw new PackException("field4BusinessData can not be null");
			}
			
			// The business data is sent with "|" and createTime appended, and the int2bcd length
			// of size 2 covers all of it: 3 data bytes plus "|" plus a 14-character time gives 18.
			// A null createTime is appended as the text null.
			byte[] createTimeBuffer = ("|" + createTime).getBytes();
			byte[] dataBuffer = new byte[field4BusinessData.length + createTimeBuffer.length];
			System.arraycopy(field4BusinessData, 0, dataBuffer, 0, field4BusinessData.length);
			System.arraycopy(createTimeBuffer, 0, dataBuffer, field4BusinessData.length, createTimeBuffer.length);

			byte[] lengthBuffer = ByteUtil.int2bcd(dataBuffer.length, 2);
			System.arraycopy(lengthBuffer, 0, buffer, offset, lengthBuffer.length);
			offset += lengthBuffer.length;

			System.arraycopy(dataBuffer, 0, buffer, offset, dataBuffer.length);
			offset += dataBuffer.length;
		}
		// 第五个域 手机mac地址 不能为空
		if (bitmap.exist(FIELD5_PHONE_MAC)) {
			if(TextUtils.isEmpty(field5PhoneMAC)) {
				throw new PackException("field5PhoneMAC can not be null");
			}

			byte[] temp = field5PhoneMAC.getBytes();

			byte[] lengthBuffer = ByteUtil.int2bcd(temp.length, 1);
			System.arraycopy(lengthBuffer, 0, buffer, offset,
					lengthBuffer.length);
			offset += lengthBuffer.length;

			System.arraycopy(temp, 0, buffer, offset, temp.length);
			offset += temp.length;
		} else {
			throw new PackException("field5PhoneMAC can not be null");
		}
		// 第六个域 保留域
		if (bitmap.exist(FIELD6_RESERVED)) {
			if (TextUtils.isEmpty(field6Reserved)) {
				throw new PackException("field6Reserved can not be null");
			}
			// 长度放不进1字节BCD时，先写一个0x00，再用2字节BCD表示长度
			   byte[] temp = field6Reserved.getBytes();
		
				byte[] lengthBuffer;
				try {
					lengthBuffer = ByteUtil.int2bcd(temp.length, 1);
				} catch (ArithmeticException e) {
					byte[] one = new byte[1];
					one[0] = 0x00;
					System.arraycopy(one, 0, buffer, offset, one.length);
					offset += one.length;
					lengthBuffer = ByteUtil.int2bcd(temp.length, 2);
				}
				System.arraycopy(lengthBuffer, 0, buffer, offset, lengthBuffer.length);
				offset += lengthBuffer.length;
		
				System.arraycopy(temp, 0, buffer, offset, temp.length);
				offset += temp.length;
		}

		// 第七个域 保留域
		if (bitmap.exist(FIELD7_RESERVED)) {
			if (TextUtils.isEmpty(field7Reserved)) {
				throw new PackException("field7Reserved can not be null");
			}
			byte[] temp = field7Reserved.getBytes();

			byte[] lengthBuffer;

			// Field 7 has no two-unit fallback, so an ArithmeticException from int2bcd here leaves
			// the method uncaught.
			lengthBuffer = ByteUtil.int2bcd(temp.length, 1);

			System.arraycopy(lengthBuffer, 0, buffer, offset, lengthBuffer.length);
			offset += lengthBuffer.length;

			System.arraycopy(temp, 0, buffer, offset, temp.length);
			offset += temp.length;
		}
		// 8域 用户登录签名 不能为空
		if (bitmap.exist(8)) {

			// The signed range is every byte after the bitmap up to here, e.g. an offset of 60
			// signs buffer bytes 1 to 59.
			int length = offset - 1;

			byte[] signrequest = new byte[length];
			System.arraycopy(buffer, 1, signrequest, 0, length);
			if (macKey == null) {
				throw new PackException("need mac key when it is login mode");
			}
			// 得到签名字符串
			String singString = ISO8583Utile.getXorString(signrequest) + macKey; // 原始串异或值+macKey
			// The digest of the XOR hex string plus macKey is appended as 16 raw bytes, which end
			// the message.
			byte[] temp = Md5.getMd5Bytes(singString);
			System.arraycopy(temp, 0, buffer, offset, temp.length);
			offset += temp.length;

		} else {
			throw new PackException("FIELD8_MSG_MAC can not be null");
		}

		// Copies out only the written bytes, so the result length equals the final offset.
		byte[] result = new byte[offset];
		System.arraycopy(buffer, 0, result, 0, offset);

		return result;
	}
}
