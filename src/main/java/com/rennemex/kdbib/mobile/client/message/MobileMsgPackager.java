/*
 * Builds a request packet: one bitmap byte, the message type string, then each field the bitmap
 * marks, written as a length prefix from ByteUtil.int2bcd followed by the value bytes, and finally
 * an MD5-based MAC. Fields 1, 5 and 8 must be marked in the bitmap, and fields 2 to 7 need a
 * non-empty value when marked, otherwise PackException is thrown. Every part is staged in one 20
 * KB scratch buffer behind a running offset and copied out at the exact length. The MAC covers
 * every byte after the bitmap byte.
 */
package com.rennemex.kdbib.mobile.client.message;

import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class MobileMsgPackager {

    /**
     * 域1 该域用来表示生成的消息的类型
     */
    private static final int FIELD1_REQUEST_TYPE = 1;

    /**
     * 域2 运营商代码
     */
    private static final int FIELD2_OPERATOR_CODE = 2;

    /**
     * 域3 登录密钥
     */
    private static final int FIELD3_LOGIN_KEY = 3;

    /**
     * 域4 业务数据
     */
    private static final int FIELD4_BUSINESS_DATA = 4;

    /**
     * 域5 手机唯一标识
     */
    private static final int FIELD5_PHONE_MAC = 5;
    /**
     * 域6
     */
    private static final int FIELD6_RESERVED = 6;
    /**
     * 域7
     */
    private static final int FIELD7_RESERVED = 7;

    // 最大包长度
    private static final int MAXLENGTH = 20 * 1024;

    /**
     * Values are converted with String.getBytes(), so lengths count bytes in the platform default
     * charset, not characters. macKey must be non-null but is checked only after all fields are
     * packed; timeKey and merchantCode are read only in the not-logged-in mode, and only when
     * field 4 is marked.
     */
    public static byte[] makePhoneMsg(PhoneBitmap phoneBitmap, String field2OperatorCode, String field3LoginKey,
                                      byte[] field4BusinessData, String field5PhoneMAC, String field6Reserved, String field7Reserved,
                                      PhoneMacMode macType, String macKey, String timeKey,String merchantCode) throws PackException {

        // The scratch size is 20480 bytes; a packet that would not fit makes System.arraycopy
        // throw IndexOutOfBoundsException rather than PackException.
        byte[] buffer = new byte[MAXLENGTH];

        // 第一个域 是一个byte来表示bitmap

        buffer[0] = phoneBitmap.getValue();

        // offset always points at the next free byte; it starts at 1 because byte 0 holds the
        // bitmap.
        int offset = 1;

        if (!phoneBitmap.exist(FIELD1_REQUEST_TYPE)) {
            throw new PackException("PhoneBitmap can not be null");
        }
        // The type code is written without a length prefix; for example TRANS gives "0003" in
        // bytes 1 to 4, and offset becomes 5.
        String msgtype = phoneBitmap.getMsgType(phoneBitmap);
        System.arraycopy(msgtype.getBytes(), 0, buffer, offset, msgtype.getBytes().length);
        offset = (offset + msgtype.getBytes().length);

        if (phoneBitmap.exist(FIELD2_OPERATOR_CODE)) {
            if (TextUtils.isEmpty(field2OperatorCode)) {
                throw new PackException("field2OperatorCode can not be null");
            }
            byte[] valueBytes = field2OperatorCode.getBytes();
            // The prefix carries the byte length of the value; an operator code "ABC" is written
            // as the int2bcd(3, 1) prefix followed by three bytes.
            byte[] field = ByteUtil.int2bcd(valueBytes.length, 1);
            System.arraycopy(field, 0, buffer, offset, field.length);
            offset = offset + field.length;
            System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
            offset = offset + valueBytes.length;
        }

        if (phoneBitmap.exist(FIELD3_LOGIN_KEY)) {
            if (TextUtils.isEmpty(field3LoginKey)) {
                throw new PackException("field3LoginKey can not be null");
            }
            byte[] valueBytes = field3LoginKey.getBytes();
            byte[] field = ByteUtil.int2bcd(valueBytes.length, 1);
            // 所有的内容以长度+值的方式存储
            System.arraycopy(field, 0, buffer, offset, field.length);
            offset = offset + field.length;
            System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
            offset = offset + valueBytes.length;
        }

        if (phoneBitmap.exist(FIELD4_BUSINESS_DATA)) {
            if (field4BusinessData == null) {
                throw new PackException("field4BusinessData can not be null");
            }

            byte[] fourthFieldSource = field4BusinessData;

            // compareTo on macType means a null macType throws NullPointerException here, but only
            // when field 4 is marked.
            if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(macType) == 0) {
                // 未签到生产mac的方式是根据业务数据+"|"+时间戳
                byte[] unloginKey = ("|" + timeKey).getBytes();
                // A merchant code counts only when it has non-whitespace text: business data "A|B"
                // with timeKey "T" and merchant code "M" becomes "A|B|T|M", and with a blank
                // merchant code it becomes "A|B|T".
                if (merchantCode != null && !"".equals(merchantCode.trim())){
                    unloginKey = ("|" + timeKey + "|" + merchantCode).getBytes();
                    AppConfig2.logInfo(new String(unloginKey)+"----====++++===----");
                }

                // The suffix becomes part of the transmitted field, so the length prefix written
                // next counts it too.
                fourthFieldSource = new byte[field4BusinessData.length + unloginKey.length];
                System.arraycopy(field4BusinessData, 0, fourthFieldSource, 0, field4BusinessData.length);
                System.arraycopy(unloginKey, 0, fourthFieldSource, field4BusinessData.length, unloginKey.length);
            }

            // Field 4 alone uses a width-2 length prefix; every other variable field uses width 1.
            byte[] field = ByteUtil.int2bcd(fourthFieldSource.length, 2);
            System.arraycopy(field, 0, buffer, offset, field.length);
            offset = offset + field.length;
            System.arraycopy(fourthFieldSource, 0, buffer, offset, fourthFieldSource.length);
            offset = offset + fourthFieldSource.length;
        }

        // Field 5 is mandatory: both its bitmap bit and a non-empty value are required, and it is
        // written unconditionally after field 4.
        if (!phoneBitmap.exist(FIELD5_PHONE_MAC)) {
            throw new PackException("field5PhoneMAC can not be null");
        }
        if (TextUtils.isEmpty(field5PhoneMAC)) {
            throw new PackException("field5PhoneMAC can not be null");
        }

        byte[] valueBytes = field5PhoneMAC.getBytes();
        byte[] field = ByteUtil.int2bcd(valueBytes.length, 1);
        System.arraycopy(field, 0, buffer, offset, field.length);
        offset = offset + field.length;
        System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
        offset = offset + valueBytes.length;

        // 域6
        if (phoneBitmap.exist(FIELD6_RESERVED)) {
            if (TextUtils.isEmpty(field6Reserved)) {
                throw new PackException("field6Reserved can not be null");
            }
            byte[] reservedBytes = field6Reserved.getBytes();
            byte[] lengthBytes = ByteUtil.int2bcd(reservedBytes.length, 1);
            System.arraycopy(lengthBytes, 0, buffer, offset, lengthBytes.length);
            offset = offset + lengthBytes.length;
            System.arraycopy(reservedBytes, 0, buffer, offset, reservedBytes.length);
            offset = offset + reservedBytes.length;
        }

        // 域7

        if (phoneBitmap.exist(FIELD7_RESERVED)) {
            if (TextUtils.isEmpty(field7Reserved)) {
                throw new PackException("field7Reserved can not be null");
            }
            byte[] reservedBytes = field7Reserved.getBytes();
            byte[] lengthBytes = ByteUtil.int2bcd(reservedBytes.length, 1);
            System.arraycopy(lengthBytes, 0, buffer, offset, lengthBytes.length);
            offset = offset + lengthBytes.length;
            System.arraycopy(reservedBytes, 0, buffer, offset, reservedBytes.length);
            offset = offset + reservedBytes.length;
        }
        // 生成mac值
        // 域8 是mac域
        if (!phoneBitmap.exist(8)) {
            throw new PackException("FIELD8_MSG_MAC can not be null");
        }

        // offset - 1 leaves out the bitmap byte, so the MAC input runs from the message type to
        // the last packed field; with offset 40 it covers buffer[1..39], 39 bytes.
        byte[] dataBytes = new byte[offset - 1];

        System.arraycopy(buffer, 1, dataBytes, 0, dataBytes.length);

        if (macKey == null) {
            throw new PackException("need mac key when it is login mode");
        }
        // The MAC is the MD5 of the XOR string of those bytes with macKey appended as text, the
        // same form MobileMsgParser recomputes over response data.
        String prepareKey = ISO8583Utile.getXorString(dataBytes) + macKey;
        byte[] mac = Md5.getMd5Bytes(prepareKey);

        // The MAC bytes are not part of their own input and go directly after the last field.
        System.arraycopy(mac, 0, buffer, offset, mac.length);

        offset = offset + mac.length;

        // Only the used prefix of the scratch buffer is copied, so its unused trailing zeros are
        // never sent.
        byte[] packet = new byte[offset];

        System.arraycopy(buffer, 0, packet, 0, packet.length);

        return packet;

    }

}
