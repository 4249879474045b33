/*
 * Packs a binary message into a fixed buffer: the bitmap byte first, then each field whose bitmap
 * bit is set, in order 1 to 8. Variable fields go in with a length prefix from ByteUtil.int2bcd.
 * Field 4 gets "|" and a business MAC appended. Field 8 is an MD5 over the body. Fields 1, 5 and 8
 * are required: a missing bit throws PackException. The result is copied out at exactly the length
 * written.
 */
package com.rennemex.kdbib.mobile.client.message;

import android.text.TextUtils;

import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

// 此类暂停使用
@Deprecated
public class LsyMobileMsgPackager {
	/**
	 * Bit numbers tested with bitmapMark.exist; field 8 is tested by its literal number below.
	 */
	private static final int FIELD1_REQUEST_TYPE = 1;

	private static final int FIELD2_OPERATOR_CODE = 2;
	private static final int FIELD3_LOGIN_KEY = 3;
	private static final int FIELD4_BUSINESS_DATA = 4;
	private static final int FIELD5_PHONE_MAC = 5;
	private static final int FIELD6_RESERVED = 6;
	private static final int FIELD7_RESERVED = 7;

	/**
	 * Working buffer size: a message longer than this makes System.arraycopy throw
	 * ArrayIndexOutOfBoundsException instead of PackException.
	 */
	private static final int MAXLENGTH = 20480;

	public static byte[] makePhoneMsg(PhoneBitmap bitmapMark,
			String field2OperatorCode, String field3LoginKey,
			byte[] field4BusinessData, String field5PhoneMAC,
			String field6Reserved, String field7Reserved,
			String field8MsgMAC, String fiel4BusinessMAC)
			throws PackException {
		byte[] fieldsBlock = new byte[MAXLENGTH];
		int arrayPoint = 0;

		// The bitmap byte sits at index 0 and is left out of the MAC input below.
		fieldsBlock[arrayPoint] = bitmapMark.getValue();
		arrayPoint = arrayPoint + 1;

		if (bitmapMark.exist(FIELD1_REQUEST_TYPE)) {
			// The type string is copied with no length prefix, so its length is fixed by
			// getMsgType.
			String field1RequestType = bitmapMark.getMsgType(bitmapMark);
			byte[] field1RequestTypeByte = field1RequestType.getBytes();
			System.arraycopy(field1RequestTypeByte, 0, fieldsBlock,
					arrayPoint, field1RequestTypeByte.length);
			arrayPoint = arrayPoint + field1RequestTypeByte.length;
		} else {
			throw new PackException("PhoneBitmap can not be null");
		}

		if (bitmapMark.exist(FIELD2_OPERATOR_CODE)) {
			// Empty and null are both rejected before getBytes, which would throw
			// NullPointerException on null.
			if(TextUtils.isEmpty(field2OperatorCode))
				throw new PackException("field2OperatorCode can not be null");
			byte[] field2OperatorCodeByte = field2OperatorCode.getBytes();
			
			// The prefix counts bytes in the platform default charset, not characters.
			byte[] field2OperatorCodeByteLength = 
					ByteUtil.int2bcd(field2OperatorCodeByte.length, 1);
			System.arraycopy(field2OperatorCodeByteLength, 0, fieldsBlock,
					arrayPoint, field2OperatorCodeByteLength.length);
			arrayPoint = arrayPoint + field2OperatorCodeByteLength.length;
			
			System.arraycopy(field2OperatorCodeByte, 0, fieldsBlock,
					arrayPoint, field2OperatorCodeByte.length);
			arrayPoint = arrayPoint + field2OperatorCodeByte.length;
		}

		if (bitmapMark.exist(FIELD3_LOGIN_KEY)) {
			if(TextUtils.isEmpty(field3LoginKey))
				throw new PackException("field3LoginKey can not be null");
			byte[] field3LoginKeyByte = field3LoginKey.getBytes();
			
			byte[] field3LoginKeyByteLength = 
					ByteUtil.int2bcd(field3LoginKeyByte.length, 1);
			System.arraycopy(field3LoginKeyByteLength, 0, fieldsBlock,
					arrayPoint, field3LoginKeyByteLength.length);
			arrayPoint = arrayPoint + field3LoginKeyByteLength.length;
			
			System.arraycopy(field3LoginKeyByte, 0, fieldsBlock,
					arrayPoint, field3LoginKeyByte.length);
			
			arrayPoint = arrayPoint + field3LoginKeyByte.length;
		}
		if (bitmapMark.exist(FIELD4_BUSINESS_DATA)) {
			if(field4BusinessData == null)
				throw new PackException("field4BusinessData can not be null");
			
			// String concatenation turns a null fiel4BusinessMAC into "|null"; for data "A|B" and
			// MAC "X" the payload becomes "A|B|X", five bytes.
			byte[] timekeyFieldInfo = new String("|" + fiel4BusinessMAC)
					.getBytes();
			byte[] totalBusinessData = 
					new byte[field4BusinessData.length + timekeyFieldInfo.length];
			System.arraycopy(field4BusinessData, 0, totalBusinessData, 0,
					field4BusinessData.length);
			System.arraycopy(timekeyFieldInfo, 0, totalBusinessData,
					field4BusinessData.length, timekeyFieldInfo.length);
			
			// Field 4 uses a length prefix of size 2, unlike the size 1 used by fields 2, 3, 5 and
			// 7.
			byte[] field4BusinessDataLength = 
					ByteUtil.int2bcd(totalBusinessData.length, 2);
			System.arraycopy(field4BusinessDataLength, 0, fieldsBlock,
					arrayPoint, field4BusinessDataLength.length);
			arrayPoint = arrayPoint + field4BusinessDataLength.length;
			
			System.arraycopy(totalBusinessData, 0, fieldsBlock,
					arrayPoint, totalBusinessData.length);
			
			arrayPoint = arrayPoint + totalBusinessData.length;
		}
		if (bitmapMark.exist(FIELD5_PHONE_MAC)) {
			if(TextUtils.isEmpty(field5PhoneMAC))
				throw new PackException("field5PhoneMAC can not be null");
			byte[] field5PhoneMACByte = field5PhoneMAC.getBytes();
			
			byte[] field5PhoneMACByteLength = 
					ByteUtil.int2bcd(field5PhoneMACByte.length, 1);
			System.arraycopy(field5PhoneMACByteLength, 0, fieldsBlock,
					arrayPoint, field5PhoneMACByteLength.length);
			arrayPoint = arrayPoint + field5PhoneMACByteLength.length;
			
			System.arraycopy(field5PhoneMACByte, 0, fieldsBlock,
					arrayPoint, field5PhoneMACByte.length);
			
			arrayPoint = arrayPoint + field5PhoneMACByte.length;
		}else{
			// Field 5 is required: with its bit clear, packing stops here.
			throw new PackException("field5PhoneMAC can not be null");
		}
		if (bitmapMark.exist(FIELD6_RESERVED)) {
			if(TextUtils.isEmpty(field6Reserved))
				throw new PackException("field6Reserved can not be null");
			
			byte[] field6ReservedByte = field6Reserved.getBytes();

			byte[] field6ReservedByteLength;
			// When the size 1 conversion throws ArithmeticException, a 0x00 byte is written first
			// and then a size 2 length, so field 6 may carry an extra leading byte.
			try {
				field6ReservedByteLength = 
						ByteUtil.int2bcd(field6ReservedByte.length, 1);
			} catch (ArithmeticException e) {
				// 假如超过一个字节则表示长度的直接补位
				byte[] maxField6Head = { 0x00 };
				System.arraycopy(maxField6Head, 0, fieldsBlock,
						arrayPoint, maxField6Head.length);
				arrayPoint = arrayPoint + maxField6Head.length;

				field6ReservedByteLength = 
						ByteUtil.int2bcd(field6ReservedByte.length, 2);
			}

			System.arraycopy(field6ReservedByteLength, 0, fieldsBlock,
					arrayPoint, field6ReservedByteLength.length);
			arrayPoint = arrayPoint + field6ReservedByteLength.length;

			System.arraycopy(field6ReservedByte, 0, fieldsBlock,
					arrayPoint, field6ReservedByte.length);
			
			arrayPoint = arrayPoint + field6ReservedByte.length;
		}

		if (bitmapMark.exist(FIELD7_RESERVED)) {
			if(TextUtils.isEmpty(field7Reserved)){
				throw new PackException("field7Reserved can not be null");
			}
			byte[] field7ReservedByte = field7Reserved.getBytes();
			// No fallback here: an ArithmeticException from int2bcd leaves the method uncaught.
			byte[] totalLenOfField7 =
					ByteUtil.int2bcd(field7ReservedByte.length, 1);
			System.arraycopy(totalLenOfField7, 0, fieldsBlock, arrayPoint,
					totalLenOfField7.length);
			arrayPoint = arrayPoint + totalLenOfField7.length;
			
			System.arraycopy(field7ReservedByte, 0, fieldsBlock, arrayPoint,
					field7ReservedByte.length);
			arrayPoint = arrayPoint + field7ReservedByte.length;
		}
		// MAC input runs from index 1 to the current end, covering all fields but not the bitmap;
		// it is the XOR string of that body plus field8MsgMAC, hashed with MD5.
		if (bitmapMark.exist(8)) {
			// MAC 计算不包含首字节位图
			int msgbodylength = arrayPoint - 1;
			byte[] msgbody = new byte[msgbodylength];
			System.arraycopy(fieldsBlock, 1, msgbody, 0, msgbodylength);
			// Checked only after the body is copied; a null key means no MAC can be built.
			if(field8MsgMAC == null)
				throw new PackException("need mac key when it is login mode");
			byte[] dest = Md5.getMd5Bytes(ISO8583Utile.getXorString(msgbody) + field8MsgMAC);
			// getMd5Bytes returns null if MD5 is unavailable, and this copy would then throw
			// NullPointerException.
			System.arraycopy(dest, 0, fieldsBlock, arrayPoint, dest.length);
			arrayPoint = arrayPoint + dest.length;
		}else{
			throw new PackException("FIELD8_MSG_MAC can not be null");
		}

		// Trims the 20480-byte buffer to the bytes actually written.
		byte[] data = new byte[arrayPoint];
		System.arraycopy(fieldsBlock, 0, data, 0, arrayPoint);
		return data;
	}
}
