/*
 * Builds and parses framed packets laid out as follows: a 0x55 0xAA header, a type byte (0x51
 * request, 0x41 response, 0x45 error), a command byte, a little-endian length, two sub-command
 * bytes, the payload, an XOR check byte and a 0xCC 0x33 tail. packProtocol and packResponse build
 * frames. unpackProtocol and unpackageRequest scan a received buffer and return 0 for success, 1
 * for failure or 2 for an incomplete frame. They leave the payload or a three-byte error record in
 * hBuffer, so getBuffer must be read after an unpack call and before the next one.
 */
package com.dralero.mpos.protocol;

import com.dralero.mpos.util.StringUtil;

/**
 *
 * 标准通信协议的解包和封包
 */
public class HandleProtocol {
	private static final boolean D = false;
	public static final String TAG = "handleprotocol";

	/**
	 * Output of the most recent unpack call; each unpack call may replace or clear it.
	 */
	private byte[] hBuffer;

	/**
	 * 封包
	 * @param cmd		一级指令
	 * @param pubCmd	二级指令
	 * @param data		要封包的真实数据
	 * @return 封包后的数据
	 */
	public byte[] packProtocol(byte cmd, byte[] pubCmd, byte[] data) {

		int dataLength = (data != null && data.length > 0) ? data.length : 0;
		// Frame size is payload length + 11: eight bytes before the payload, then the check byte
		// and two tail bytes; null or empty data gives an 11-byte frame.
		byte[] packData = new byte[9 + dataLength + 2];

		packData[0] = 0x55;
		packData[1] = (byte) 0xAA;
		packData[2] = 0x51;
		packData[3] = cmd;
		// The length counts the two sub-command bytes plus the payload, low byte first; a 300-byte
		// payload gives 302 = 0x012E, stored as 0x2E then 0x01.
		packData[4] = (byte) (((dataLength + 2) & 0xff));
		packData[5] = (byte) (((dataLength + 2) >> 8) & 0xff);
		// pubCmd must hold at least two bytes.
		packData[6] = pubCmd[0];
		packData[7] = pubCmd[1];

		// The check byte covers indices 2 to 7 and then the payload; the 0x55 0xAA header is left
		// out.
		byte xor = (byte) (packData[2] ^ packData[3] ^ packData[4]
				^ packData[5] ^ packData[6] ^ packData[7]);

		if (dataLength > 0) {
			for (int i = 0; i < data.length; i++) {
				packData[8 + i] = data[i];
				xor ^= data[i];
			}
		}

		packData[packData.length - 3] = xor;
		packData[packData.length - 2] = (byte) 0xCC;
		packData[packData.length - 1] = 0x33;

		StringUtil.byte2HexStr(packData);

		return packData;
	}


    /**
     * 服务端返回数据解包
     * @param data      要解包的原始数据
     * @param preCmd    服务端指令
     * @return 0 成功，1 失败，2 数据未接收完整
     */
	public int unpackProtocol(byte[] data, byte[] preCmd) {

	    StringUtil.byte2HexStr(data);

		int dataPos = 0;
		if (data.length == 0) {
			return 1;
		}
		// 数据还没有全部接收完毕
		if (data.length == 1 && data[0] == 0x55) {
			return 2;
		}

		int len = 1;
		byte xor = 0, checkBcc = 0;

		int i = 0;

		while (true) {
			if (i >= data.length) {
				// 未找到匹配的指令时，使用最后一个包头的位置
				i = dataPos;
				break;
			}
			if ((i + 1) >= data.length)
				return 1;

			if (0x55 == data[i]
					&& (0xAA == (data[i + 1] & 0xff))) {
				if ((i + 5) >= data.length)
					return 1;

				len = (data[i + 4] & 0xff) | ((data[i + 5] << 8) & 0xff00);

				// A whole frame is len + 9 bytes from i; for example, len 5 at i 0 needs 14 bytes,
				// and fewer gives status 2 so the caller can wait for more.
				if ((((i + len) + 9) > data.length))
					return 2;

				// A frame is accepted when its sub-command equals preCmd or is 00 00; otherwise
				// the scan moves on one byte.
				if ((data[i + 6] & 0xff) == (preCmd[0] & 0xff)
						&& (data[i + 7] & 0xff) == (preCmd[1] & 0xff)) {
					break;
				} else if ((data[i + 6] & 0xff) == 0
						&& (data[i + 7] & 0xff) == 0) {
					break;
				}
				dataPos = i;
			}

			i++;
		}


		if (0x41 == data[i + 2]) { // response
			xor = (byte) (data[i + 2] ^ data[i + 3] ^ data[i + 4] ^ data[i + 5]
					^ data[i + 6] ^ data[i + 7]);

			// The tail bytes sit at i + len + 7 and i + len + 8; for len 5 that is indices 12 and
			// 13.
			if (0xCC != (data[i + 10 + len - 3] & 0xff) || 0x33 != data[i + 10 + len - 2])
				return 1;

			if (len > 2) {
				// The payload is len - 2 bytes starting at i + 8, so the sub-command bytes are not
				// included.
				hBuffer = new byte[len - 2];
				for (int j = 0; j < len - 2; j++) {
					hBuffer[j] = data[i + j + 8];
					xor ^= data[i + j + 8];
				}

			} else {
				hBuffer = null;
			}

			// The check byte directly follows the payload at i + len + 6.
			checkBcc = data[i + 6 + len];

			if (xor != checkBcc) {
				hBuffer = null;
				return 1;
			}else
				return 0;

		} else if (0x45 == data[i + 2]) { // error
			// Error frames have a fixed 12 bytes with a single data byte at i + 8.
			if (i + 12 > data.length) {
				return 1;
			}
			if (0xCC != (data[i + 10]&0xff) || 0x33 != data[i + 11] ) {
				return 1;
			}

			xor = (byte) (data[i + 2] ^ data[i + 3] ^ data[i + 4] ^ data[i + 5]
					^ data[i + 6] ^ data[i + 7] ^ data[i + 8]);
			checkBcc = data[i + 9];

			if (xor != checkBcc){
				hBuffer = null;
				return 1;
			}else{
				// Even with a matching check byte this returns 1; the caller tells it apart by the
				// two sub-command bytes and the error byte left in hBuffer.
				hBuffer = new byte[]{data[i+6],data[i+7],data[i+8]};
				return 1;
			}
		} else
			return 1;
	}


    /**
     * 请求数据解包
     * @param data      要解包的原始数据
     * @param pubCmd    请求指令
     * @param mpsn      流水号
     * @return 0 成功，1 失败，2 数据未接收完整
     */
	public int unpackageRequest(byte[] data, byte[] pubCmd, byte mpsn) {

		byte xor;
		int dataPos = 0;
		int len = 0;

		StringUtil.byte2HexStr(data);

		if (data.length == 0) {
			return 1;
		}

		// 数据还没有全部接收完毕
		if (data.length == 1 && data[0] == 0x55) {
			return 2;
		}

		//查找上位机包头在数据流中的开始位置
		for (int i = 0; i < data.length; i++){
			if (i + 1 >= data.length) return 1;

			if (0x55 == data[i] && (0xAA == (data[i + 1] & 0xff))) {
				dataPos = i;

				if (((i + 5) >= data.length)) {
					return 1;
				}


				len = (data[i + 4] & 0xff) // 低八位
						| ((data[i + 5] << 8) & 0xff00); // 高八位

				if ((((i + len) + 9) > data.length)) {
					return 2;
				}

				break;
			}
		}

        //数据格式有错误时，不进行任何处理
		if (0x51 != data[dataPos + 2]){ //51请求命令
			byte[] retArray = new byte[3];
			retArray[2] = -31;

			hBuffer = retArray;
			return 1;
		}

        //数据序列号出错时，不进行任何处理
		if ((data[dataPos + 3] & 0xff) < mpsn)  {
			byte[] retArray = new byte[3];
			retArray[2] = -29;

			hBuffer = retArray;
			return 1;
		}


        //数据来源出错时，不进行任何处理
		if (pubCmd[0] != data[dataPos + 6]
				|| pubCmd[1] != data[dataPos + 7]) {
			byte[] retArray = new byte[3];
			retArray[2] = -28;

			hBuffer = retArray;
			return 1;
		}


        //计算BCC校验码
    	xor = (byte) (data[dataPos + 2] ^ data[dataPos + 3] ^ data[dataPos + 4]
    			^ data[dataPos + 5] ^ data[dataPos + 6] ^ data[dataPos + 7]);

        //数据尾部不是0xCC 0x33时，不做处理
		if (0xCC != (data[dataPos + 7 + len]&0xff) || 0x33 != data[dataPos + 8 + len]) {
			return 1;
		}

        //数据包校验出错时，不做处理
		for (int j = 0; j < len - 2; j++) {
			xor ^= data[dataPos + 8 + j];
		}
		if (xor != data[dataPos + 6 + len]) {
			byte[] retArray = new byte[3];
			retArray[2] = (byte) (0xe2);
			hBuffer = retArray;
			return 1;
		}


		// On success hBuffer holds len bytes from dataPos + 6, meaning the sub-command bytes
		// followed by the payload; when len is 2 or less it is not assigned here.
		if (len > 2)
		{
			hBuffer = new byte[len];

			for (int j = 0; j < len; j++) {
				hBuffer[j] = data[dataPos + 6 + j];
			}
		}

		return 0;

	}



    /**
     * 服务器响应封包
     * @param cmd       收到的命令
     * @param srcCmd    收到的源指令
     * @param resp      返回的响应码
     * @param sn        收到的流水号
     * @param data      要封包的真实数据
     * @return 封包后的数据
     */
	public byte[] packResponse(byte cmd, byte[] srcCmd, byte resp,
			byte sn, byte[] data) {

	    byte[] packData = null;

		// An error reply is a fixed 12 bytes with length 3 and sn as its only data byte, at index
		// 8.
		if ((0x45 == resp)) { // error
			packData = new byte[12];

			packData[4] = (byte) 0x03;
			packData[5] = (byte) 0x00;

			packData[packData.length - 4] = sn;

		} else if (0x41 == resp) { // ok

		    int length = (data != null && data.length > 0) ? data.length : 0;

			packData = new byte[9 + 2 + length];

			if (data != null) {
				System.arraycopy(data, 0, packData, 8, length);
			}

			packData[4] = (byte) (((length + 2) & 0xff));
			packData[5] = (byte) (((length + 2) >> 8) & 0xff);
		}

		// resp must be 0x45 or 0x41; any other value leaves packData null at this point.
		packData[0] = 0x55;
		packData[1] = (byte) 0xAA;
		packData[2] = resp;
		packData[3] = cmd;
		packData[6] = srcCmd[0];
		packData[7] = srcCmd[1];

		// The check byte is the XOR of indices 2 through length - 4; in a 12-byte error frame that
		// is indices 2 to 8.
		packData[packData.length - 3] = 0;
		for (int i = 2; i < (packData.length - 3); i++) {
			packData[packData.length - 3] = (byte) (packData[packData.length - 3] ^ packData[i]);
		}

		packData[packData.length - 2] = (byte) 0xCC;
		packData[packData.length - 1] = 0x33;

		return  packData;
	}

	public byte[] getBuffer() {
		return hBuffer;
	}
}
