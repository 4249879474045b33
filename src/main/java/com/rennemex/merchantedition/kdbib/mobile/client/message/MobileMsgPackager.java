/*
 * Builds one request frame: the bitmap byte, the raw request-type code, each field the bitmap
 * enables in bit order, then an MD5-based MAC. PhoneBitmap decides which fields appear and
 * supplies the type code, and PhoneMacMode decides whether the business data gets a time suffix.
 * The MAC covers every byte after the bitmap, so reordering fields changes the MAC.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import android.text.TextUtils;

import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.client.message.ByteUtil;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class MobileMsgPackager {

	/**
	 * Scratch size, 20480 bytes; a larger frame makes System.arraycopy throw
	 * IndexOutOfBoundsException, not PackException.
	 */
	private static final int MAXLENGTH = 20 * 1024;

	private static final int FIELD1_REQUEST_TYPE = 1;// 请求类型

	private static final int FIELD2_OPERATOR_CODE = 2;// 操作员

	private static final int FIELD3_LOGIN_KEY = 3;// 登陆成功后的接口密钥

	private static final int FIELD4_BUSINESS_DATA = 4;// 业务数据

	private static final int FIELD5_PHONE_MAC = 5;// 校验码

	private static final int FIELD6_RESERVED = 6;// 预留

	private static final int FIELD7_RESERVED = 7;// 预留

	/**
	 * A set bit requires its argument, and a string counts as missing when it is null or empty.
	 * Strings use the platform default charset, so length prefixes count bytes, not characters.
	 */
	public static byte[] makePhoneMsg(PhoneBitmap bitmap,
			String field2OperatorCode, String field3LoginKey,
			byte[] field4BusinessData, String field5PhoneMAC, String field6Reserved,
			String field7Reserved, PhoneMacMode mode, String publicKey, String time,String device)
			throws PackException {
		
		byte[] data4 = field4BusinessData;

		byte[] value = new byte[MAXLENGTH];
		value[0] = bitmap.getValue();// bitmap位值
		int positionOffset = 0;
		// 请求类别
		if (bitmap.exist(FIELD1_REQUEST_TYPE)) {
			// Field 1 sits at byte 1, right after the bitmap, with no length prefix, e.g. TRANS
			// writes the four bytes of "0003".
			String field1RequestType = bitmap.getMsgType(bitmap);

			System.arraycopy(field1RequestType.getBytes(), 0, value,
					positionOffset + 1, field1RequestType.getBytes().length);
			positionOffset = positionOffset + field1RequestType.getBytes().length;

		} else {
			throw new PackException("PhoneBitmap can not be null");
		}
		// Adds the bitmap byte: after "0003" the offset is 4 and becomes 5, the next free index.
		positionOffset = positionOffset + 1;

		if (bitmap.exist(FIELD2_OPERATOR_CODE)) {// 操作员
			if (TextUtils.isEmpty(field2OperatorCode)) {
				throw new PackException("field2OperatorCode can not be null");
			}
			byte[] bytes = field2OperatorCode.getBytes();
			// Prefix from ByteUtil.int2bcd with size 1; the length of its returned array, not a
			// fixed 1, advances the offset.
			byte[] length = ByteUtil.int2bcd(bytes.length, 1);
			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(bytes, 0, value, positionOffset, bytes.length);
			positionOffset = positionOffset + bytes.length;
		}

		if (bitmap.exist(FIELD3_LOGIN_KEY)) {
			if (TextUtils.isEmpty(field3LoginKey)) {
				throw new PackException("field3LoginKey can not be null");
			}
			byte[] bytes = field3LoginKey.getBytes();
			byte[] length = ByteUtil.int2bcd(bytes.length, 1);
			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(bytes, 0, value, positionOffset, bytes.length);
			positionOffset = positionOffset + bytes.length;
		}

		if (bitmap.exist(FIELD4_BUSINESS_DATA)) {
			if (field4BusinessData == null) {
				throw new PackException(
						"field4BusinessData can not be null");
			}

			// Only unlogged mode extends the data: "A" with time "T" and device "D" becomes
			// "A|T|D", or "A|T" when device is null or blank; login mode sends the caller's array
			// as is.
			if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(mode) == 0) {
				byte[] extendData = ("|" + time).getBytes();
				if (!(device ==null||"".equals(device.trim()))) {
					extendData = ("|" + time+"|"+device).getBytes();
					MeA.i(new String(extendData)+"----====++++===----");
				}

				data4 = new byte[field4BusinessData.length + extendData.length];
				System.arraycopy(field4BusinessData, 0, data4, 0, field4BusinessData.length);
				System.arraycopy(extendData, 0, data4, field4BusinessData.length, extendData.length);
			}

			// Business data takes a size-2 prefix, and an empty array passes because only null is
			// rejected.
			byte[] length = ByteUtil.int2bcd(data4.length, 2);

			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(data4, 0, value, positionOffset, data4.length);
			positionOffset = positionOffset + data4.length;
		}

		// Field 5 is mandatory: a missing bit fails the same way as an empty value.
		if (bitmap.exist(FIELD5_PHONE_MAC)) {
			
			if (TextUtils.isEmpty(field5PhoneMAC)) {
				throw new PackException("field5PhoneMAC can not be null");
			}
			byte[] bytes = field5PhoneMAC.getBytes();
			byte[] length = ByteUtil.int2bcd(bytes.length, 1);
			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(bytes, 0, value, positionOffset, bytes.length);
			positionOffset = positionOffset + bytes.length;
		}else {
			throw new PackException("field5PhoneMAC can not be null");
		}

		if (bitmap.exist(FIELD6_RESERVED)) {
			if (TextUtils.isEmpty(field6Reserved)) {
				throw new PackException("field6Reserved can not be null");
			}
			byte[] bytes = field6Reserved.getBytes();
			byte[] length = ByteUtil.int2bcd(bytes.length, 1);
			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(bytes, 0, value, positionOffset, bytes.length);
			positionOffset = positionOffset + bytes.length;
		}

		if (bitmap.exist(FIELD7_RESERVED)) {
			if (TextUtils.isEmpty(field7Reserved)) {
				throw new PackException("field7Reserved can not be null");
			}
			byte[] bytes = field7Reserved.getBytes();
			byte[] length = ByteUtil.int2bcd(bytes.length, 1);
			System.arraycopy(length, 0, value, positionOffset, length.length);
			positionOffset = positionOffset + length.length;

			System.arraycopy(bytes, 0, value, positionOffset, bytes.length);
			positionOffset = positionOffset + bytes.length;
		}
		// Bit 8 is only a required flag; its content is the MAC appended below.
		if (!bitmap.exist(8)) {
			throw new PackException("FIELD8_MSG_MAC can not be null");
		}
		
		// MAC input is indices 1 to offset-1, skipping the bitmap: with the offset at 30 that is
		// 29 bytes.
		byte[] source = new byte[positionOffset-1];

		System.arraycopy(value, 1, source, 0, positionOffset-1);
		if (publicKey == null) {
			throw new PackException("need mac key when it is login mode");
		}else {
			// MD5 of the XOR string of that input plus the key, written raw after the last field.
			byte[] belt = Md5.getMd5Bytes(ISO8583Utile.getXorString(source)+publicKey);
			
			System.arraycopy(belt, 0, value, positionOffset, belt.length);
			positionOffset = positionOffset + belt.length;
		}

		// Trims to the bytes written, bitmap and MAC included.
		byte[] result = new byte[positionOffset];
		System.arraycopy(value, 0, result, 0, result.length);

		return result;
	}
}
