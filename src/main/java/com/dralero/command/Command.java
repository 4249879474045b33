/*
 * Builds binary request payloads for a mobile card terminal (MPOS) and sends each one through a
 * single CorresponseUtil instance, with one public method per device command. Nearly every method
 * follows the same steps: check the arguments and throw MPOSException with code 4 on bad input,
 * pack the fields into a byte array at fixed offsets, and call translate with a command constant,
 * an integer third argument and a timeout class. Any nonzero result from translate is treated as
 * failure, and the exception is built from the statically imported cBuffer. Methods that return
 * data hand back that shared cBuffer reference itself rather than a copy. Report methods wrap the
 * same util in a ReportResult and read a status byte out of cBuffer when the report succeeds.
 */
package com.dralero.command;

import com.dralero.command.CorresponseUtil.TIMEOUT_TYPE;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import static com.dralero.command.CorresponseCommand.*;
import static com.dralero.command.CorresponseUtil.cBuffer;

/**
 * MPOS指令的组包与发送
 */
public class Command {

	/**
	 * The single transport every command in this class goes through; each method calls translate
	 * on it, and each report method wraps this same instance in a new ReportResult, so all
	 * commands issued through one Command object share it.
	 */
	private CorresponseUtil util = new CorresponseUtil();

	/**
	 * 获取MPOS固件版本的指令
	 * 
	 * @return MPOSVersion对象
	 */
	public MPOSVersion getMPOSVerion() throws Exception {
		// Sends the version request with no payload; a nonzero return from translate means
		// failure, and the exception is built from the status byte in cBuffer.
		if (util.translate(CMD_READ_VERSION, null, 0, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		}
		// MPOSVersion is built from the raw reply left in the shared cBuffer.
		return new MPOSVersion(cBuffer);
	}

	/**
	 * 此方法用于存储业务所需的数据到mpos
	 * 
	 * @param index
	 *            序列号索引
	 * @param data
	 * 				   数据
	 * @param flag
	 *            标志位（0：中间包----1:尾包）
	 * @return true：成功(发送失败会抛异常)
	 */
	public boolean setCacheData(int index, byte[] data, int flag)
			throws Exception {
		// Payload layout is index(1) + data length(2, big-endian) + data + LRC(1) + flag(1), which
		// is why the array is 5 bytes longer than data; a null data throws NullPointerException
		// here before anything is sent.
		byte[] send = new byte[5 + data.length];
		send[0] = (byte) index;
		// The low byte goes to offset 2 and the high byte to offset 1, e.g. a 300-byte block
		// (0x012C) gives send[1]=0x01 and send[2]=0x2C; lengths above 65535 lose their upper bits.
		send[2] = (byte) (data.length & 0xff);
		send[1] = (byte) ((data.length >> 8) & 0xff);

		System.arraycopy(data, 0, send, 3, data.length);
		// The LRC is the XOR of the data bytes only, not of the index or length bytes; e.g. data
		// {0x12, 0x34} gives 0x26, and empty data gives 0.
		byte lrc = 0;
		for (int i = 0; i < data.length; i++) {
			lrc = (byte) (lrc ^ data[i]);
		}
		send[3 + data.length] = lrc;
		// The flag marks a middle packet (0) or the last packet (1) per the doc; it is not
		// validated, and only its low 8 bits are sent.
		send[send.length - 1] = (byte) flag;

		if (util.translate(CMD_CACHE_DATA, send, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}

	}

	/**
	 * @info 设置蓝牙名称
	 * @param name
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean setCMPOSBTName(String name) throws Exception {

		/** 保留一个字节存储名字长度 */
		byte length = 0;

		// Measures the name in GBK bytes, so each Chinese character counts as 2; if GBK were
		// unsupported the exception is swallowed and length stays 0.
		try {
			length = (byte) name.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
		}

		// At most 15 GBK bytes are accepted, e.g. a 7-character ASCII name passes, while 8 Chinese
		// characters (16 bytes) are rejected with code 4.
		if (length > 0x0f)
			throw new MPOSException((byte) 4, "非法参数");

		// 生成数据payload
		byte[] payload = null;
		try {
			// The payload is the length byte followed by the name bytes, e.g. "AB" becomes {0x02,
			// 0x41, 0x42}.
			payload = ByteUtil.append(length, name.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
		}
		// 发送指令并且获得返回值
		if (util.translate(CMD_SET_BLUETOOTH_NAME, payload, 0, TIMEOUT_TYPE.SHORT) != 0) {
			// The failure is logged under the CMPOSController tag before the exception built from
			// cBuffer is thrown.
			Log.e("CMPOSController", "设置蓝牙名字失败");
			throw throwException(cBuffer);
		} else {
			Log.d("CMPOSController", "设置蓝牙名字成功");
			return true;
		}
	}

	/**
	 * TMK灌装
	 * 
	 * @param int keyType
	 *     主密钥密钥类型：
	 *     1、可用于 PIN\MAC\ELECTRONIC\CASH\的加密
	 *     2、可用于 PIN 的加密
	 *     3、可用于 MAC 的加密
	 *     4、可用于 ELECTRONIC\CASH\的加密
	 *     5、可用于 DES 的加解密
	 *     6、可用于 TDE2 的加解密
	 *     7、可用于 TDE3 的加解密
	 * @param int keyIndex 主密钥密钥的索引，0~100
	 * @param byte[] data 密钥数据，长度只能为16
	 * @return true 表示成功写入密钥
	 * @throws Exception
	 */
	public boolean disperseTMK(byte keyType, int keyIndex, byte[] data)
			throws Exception {
		
		// Key types 0 and values above 7 are rejected, matching the seven types listed in the doc.
		if(keyType > 7 || keyType == 0){
			throw new MPOSException((byte) 4, "非法数据：主密钥类型错误");
		}
		if(data ==null){
			throw new MPOSException((byte) 4, "非法数据：主密钥不能为空");
		}
		
		// A plaintext master key must be exactly 16 bytes; any other length is refused before the
		// payload is built.
		int keyLength = data.length;
		if(keyLength != 0x10){
			throw new MPOSException((byte) 4, "非法数据：主密钥长度只能为16");
		}
		
		// Layout is type(1) + index(1) + length(1) + 16 key bytes, giving a 19-byte payload.
		byte[] content = new byte[keyLength + 3];
		content[0] = keyType;
		// The index range 0..100 is checked only after the array is allocated, but always before
		// anything is sent.
		if (keyIndex < 0 || keyIndex > 100) {
			throw new MPOSException((byte) 4, "非法数据：主密钥索引只能在0到100");
		} else {
			content[1] = (byte) keyIndex;		
		}
		content[2] = (byte) keyLength;
		System.arraycopy(data, 0, content, 3, keyLength);
		// The key length (16) is passed as translate's third argument, where most commands in this
		// class pass 0.
		if (util.translate(CMD_FILLING_MASTER_KEY, content, keyLength,
				TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}

	}

	/**
	 * TMK加密灌装
	 * 
	 * @param int keyType
	 *     主密钥密钥类型：
	 *     1、可用于 PIN\MAC\ELECTRONIC\CASH\的加密
	 *     2、可用于 PIN 的加密
	 *     3、可用于 MAC 的加密
	 *     4、可用于 ELECTRONIC\CASH\的加密
	 *     5、可用于 DES 的加解密
	 *     6、可用于 TDE2 的加解密
	 *     7、可用于 TDE3 的加解密
	 * @param int keyIndex 主密钥密钥的索引，0~100
	 * @param int DKLength 密钥数据长度
	 * @param byte[] data 密钥数据
	 * @param byte[] kcv 密钥值校验值，为空时填全0
	 * @return true 表示成功写入密钥
	 * @throws Exception
	 */
	public boolean disperseTMKCipher(byte keyType, int keyIndex, int DKLength,
			byte[] data, byte[] kcv) throws Exception {
		
		if(keyType > 7 || keyType == 0){
			throw new MPOSException((byte) 4, "非法数据：主密钥类型错误");
		}
		if(data ==null){
			throw new MPOSException((byte) 4, "非法数据：主密钥不能为空");
		}
		
		// Unlike disperseTMK, the key data length is not checked here; the caller's DKLength is
		// sent alongside the actual byte count.
		int keyLength = data.length;
		
		// Layout is type, index, DKLength, data length, data, and a 4-byte KCV, hence data.length
		// + 8; a 16-byte key gives a 24-byte payload.
		byte[] content = new byte[keyLength + 8];
		content[0] = keyType;
		if (keyIndex < 0 || keyIndex > 100) {
			throw new MPOSException((byte) 4, "非法数据：主密钥索引只能在0到100");
		} else {
			content[1] = (byte) keyIndex;		
		}
		// Byte 2 carries the caller's declared length and byte 3 the real array length; both are
		// truncated to one byte.
		content[2] = (byte) DKLength;
		content[3] = (byte) keyLength;
		System.arraycopy(data, 0, content, 4, keyLength);
		// A null KCV becomes 4 zero bytes; a non-null KCV of any length other than 4 is rejected
		// with code 4.
		if (null == kcv) {//如果密钥的数据校验值为空，则填全0
			int kcvLength = 0x04;
			kcv = new byte[kcvLength];
		} else if (kcv.length != 0x04) {
			throw new MPOSException((byte) 4, "非法数据：主密钥数据校验值长度只能为4");
		}
		System.arraycopy(kcv, 0, content, 4 + keyLength, 4);
		// This encrypted load uses the LONG timeout class, unlike the plaintext load, which uses
		// MIDDLE.
		if (util.translate(CMD_FILLING_CIPHER_MASTER_KEY, content, keyLength,
				TIMEOUT_TYPE.LONG) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}

	}

	
	/**
	 * 开始TMK加密灌装
	 * 
	 * @param int keyType
	 *     主密钥密钥类型：
	 *     1、可用于 PIN\MAC\ELECTRONIC\CASH\的加密
	 *     2、可用于 PIN 的加密
	 *     3、可用于 MAC 的加密
	 *     4、可用于 ELECTRONIC\CASH\的加密
	 *     5、可用于 DES 的加解密
	 *     6、可用于 TDE2 的加解密
	 *     7、可用于 TDE3 的加解密
	 * @param int keyIndex 主密钥密钥的索引，0~100
	 * @param int algorithm 算法
	 * @param int encipherIndex 加密密钥索引
	 * @param byte[] data 密钥数据
	 * @param byte[] kcv 密钥值校验值，为空时填全0
	 * @throws Exception
	 */
	public void startDisperseTMK(byte keyType, int keyIndex, 
			int algorithm, int encipherIndex, byte[] data, byte[] kcv) throws Exception {
		
		if(keyType > 7 || keyType == 0){
			throw new MPOSException((byte) 4, "非法数据：主密钥类型错误");
		}
		if(data ==null){
			throw new MPOSException((byte) 4, "非法数据：主密钥不能为空");
		}
		
		int keyLength = data.length;
		
		// Layout is type, index, algorithm, encipher index, data length, data, and a 4-byte KCV,
		// hence data.length + 9.
		byte[] content = new byte[keyLength + 9];
		content[0] = keyType;
		if (keyIndex < 0 || keyIndex > 100) {
			throw new MPOSException((byte) 4, "非法数据：主密钥索引只能在0到100");
		} else {
			content[1] = (byte) keyIndex;		
		}
		content[2] = (byte) algorithm;
		content[3] = (byte) encipherIndex;
		content[4] = (byte) keyLength;
		System.arraycopy(data, 0, content, 5, keyLength);
		if (null == kcv) {//如果密钥的数据校验值为空，则填全0
			int kcvLength = 0x04;
			kcv = new byte[kcvLength];
		} else if (kcv.length != 0x04) {
			throw new MPOSException((byte) 4, "非法数据：主密钥数据校验值长度只能为4");
		}
		// The KCV follows the key data, e.g. with a 16-byte key it fills bytes 21..24 of a 25-byte
		// payload.
		System.arraycopy(kcv, 0, content, 5 + keyLength, 4);
		// Nothing is returned: success is silent and failure throws, so the caller learns the
		// outcome through reportDisperseTMKResult.
		if (util.translate(CMD_START_FILLING_MASTER_KEY, content, keyLength,
				TIMEOUT_TYPE.LONG) != 0) {
			throw throwException(cBuffer);
		}

	}

	/**
	 * 上报主密钥灌装结果
	 * 
	 * @param int type
	 * @return 状态码，上报失败时返回-1
	 */
	public int reportDisperseTMKResult(int type) throws Exception {
		// getReportResult sends the report command with type; only when it returns true is the
		// status read from cBuffer.
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_REPORT_FILLING_RESULT, type)) {
			/** 状态码 */
			int code = cBuffer[2]&0X00ff;;
			// The status is byte 2 of cBuffer masked to 0..255 (0xF0 becomes 240, not -16), so -1
			// can only mean the report itself failed.
			return code;
		}else{
			return -1;
		}
	}

	/**
	 * 
	 * @param keyType 主密钥类型
	 * @param MKIndex 主密钥索引。0~99
	 * @param TDKIndex 工作密钥-密钥数据加密密钥的索引。0~99
	 * @param TDKLength 加密的工作密钥-密钥数据长度。
	 * @param TDKData 	加密的工作密钥-密钥数据。
	 * @param TDKKCV 	加密的工作密钥-密钥数据校验值。
	 * @param MAKIndex 工作密钥-MAC密钥的索引。0~99
	 * @param MAKLength 加密的工作密钥-MAC密钥的长度
	 * @param MAKData 加密的工作密钥-MAC密钥的数据
	 * @param MAKKCV 加密的工作密钥-MAC密钥的校验值
	 * @param PIKIndex 工作密钥-PIN加密密钥的索引。 0~99
	 * @param PIKLength 加密的工作密钥-PIN加密密钥的长度
	 * @param PIKData 加密的工作密钥-PIN加密密钥的数据
	 * @param PIKKCV 加密的工作密钥-PIN加密密钥的校验值
	 * @return
	 * @throws Exception
	 */
	public boolean disperseTDKey(
			byte keyType,
			int MKIndex,
			int TDKIndex, 
			int TDKLength, 
			byte[] TDKData,
			byte[] TDKKCV, 
			int MAKIndex, 
			int MAKLength, 
			byte[] MAKData,
			byte[] MAKKCV, 
			int PIKIndex, 
			int PIKLength,
			byte[] PIKData,
			byte[] PIKKCV) throws Exception {
				
		// Fixed 68-byte payload: type, MK index, TDK index, TDK length, 16 TDK bytes, 4 KCV bytes,
		// then MAK and PIK blocks of index, length, 16 data bytes and 4 KCV bytes each
		// (4+16+4+2+16+4+2+16+4 = 68).
		byte[] content = new byte[68];
		content[0] = keyType; 		//主密钥类型
		// All three key indexes must lie in 0..99 for this command, unlike the 0..100 range used
		// by the master key loads.
		if (MKIndex < 0 || MKIndex > 99) {
			throw new MPOSException((byte) 4, "非法数据：主密钥索引只能在0到100");
		} else {
			content[1] = (byte) MKIndex;		
		}
		
		if (TDKIndex < 0 || TDKIndex > 99) {
			throw new MPOSException((byte) 4, "非法数据：tdk索引只能在0到100");
		} else {
			content[2] = (byte) TDKIndex;
		}
		
		// The declared TDK length must be 0 or 16, and it is written to byte 3 before any null
		// substitution below, so byte 3 keeps the caller's value.
		if (TDKLength != 0 && TDKLength != 16) {
			throw new MPOSException((byte) 4, "非法数据：tdk长度只能为0和16");
		} else {
			content[3] = (byte) TDKLength;
		}
		// A null TDK becomes 16 zero bytes, and the local TDKLength is set to 16 so that the copy
		// below moves 16 bytes.
		if (null == TDKData) {//密钥数据为空，则填全0
			TDKLength = 16;
			TDKData = new byte[TDKLength];
		} else if (TDKData.length != 0 && TDKData.length != 16) {
			throw new MPOSException((byte) 4, "非法数据：tdk长度只能为0和16");
		}
		System.arraycopy(TDKData, 0, content, 4, TDKLength);
		
		// The offset advances by the real TDK array length, so later fields shift with it: with a
		// 16-byte TDK the next field starts at 20.
		int nextLength = 4 + TDKData.length;
		// A null TDK KCV contributes no bytes at all, unlike the MAK and PIK KCVs, which become 4
		// zero bytes.
		if (null == TDKKCV) {//如果密钥的数据校验值为空，则不填
			int TDKKCVLength = 0;
			TDKKCV = new byte[TDKKCVLength];
		} else if (TDKKCV.length != 4) {
			throw new MPOSException((byte) 4, "非法数据：tdk校验值长度只能为4");
		}
		// With a 16-byte TDK and a 4-byte KCV, nextLength reaches 24, where the MAK index is
		// placed.
		System.arraycopy(TDKKCV, 0, content, nextLength, TDKKCV.length);
		nextLength += TDKKCV.length;
		
		if (MAKIndex < 0 || MAKIndex > 99) {
			throw new MPOSException((byte) 4, "非法数据：mdk索引只能在0到100");
		} else {
			// The MAK block mirrors the TDK block: index byte, declared length byte, data, then
			// KCV, each followed by an advance of nextLength.
			content[nextLength] = (byte) MAKIndex;
		}
		nextLength ++;
		
		if (MAKLength != 0 && MAKLength != 16) {
			throw new MPOSException((byte) 4, "非法数据：mak长度只能是0或16");
		} else {
			content[nextLength] = (byte) MAKLength;
		}
		nextLength ++;
		
		// A null MAK becomes 16 zero bytes, so the MAK block always takes 16 data bytes unless the
		// caller passes an empty array.
		if (null == MAKData) {//密钥数据为空，则填全0
			MAKLength = 16;
			MAKData = new byte[MAKLength];
		} else if (MAKData.length != 0 && MAKData.length != 16) {
			throw new MPOSException((byte) 4, "非法数据：mak长度只能是0或16");
		}
		System.arraycopy(MAKData, 0, content, nextLength, MAKData.length);
		nextLength += MAKData.length;
		
		if (null == MAKKCV) {//如果密钥的数据校验值为空，则填全0
			int MAKKCVLength = 0x04;
			MAKKCV = new byte[MAKKCVLength];
		} else if (MAKKCV.length != 4) {
			throw new MPOSException((byte) 4, "非法数据：mdk校验值长度只能为4");
		}
		System.arraycopy(MAKKCV, 0, content, nextLength, MAKKCV.length);
		nextLength += MAKKCV.length;
		
		// The PIK block follows the same index, length, data and KCV pattern as the MAK block.
		if (PIKIndex < 0 || PIKIndex > 99) {
			throw new MPOSException((byte) 4, "非法数据：pik索引只能在0到100");
		} else {
			content[nextLength] = (byte) PIKIndex;
		}
		nextLength ++;
		
		if (PIKLength != 0 && PIKLength != 16) {
			throw new MPOSException((byte) 4, "非法数据：pik长度只能是0或16");
		} else {
			content[nextLength] = (byte) PIKLength;
		}
		nextLength ++;
		
		if (null == PIKData) {//密钥数据为空，则填全0
			PIKLength = 16;
			PIKData = new byte[PIKLength];
		} else if (PIKData.length != 0 && PIKData.length != 16) {
			throw new MPOSException((byte) 4, "非法数据：pik长度只能是0或16");
		}
		System.arraycopy(PIKData, 0, content, nextLength, PIKData.length);
		nextLength += PIKData.length;
		
		if (null == PIKKCV) {//如果密钥的数据校验值为空，则填全0
			int PIKKCVLength = 0x04;
			PIKKCV = new byte[PIKKCVLength];
		} else if (PIKKCV.length != 4) {
			throw new MPOSException((byte) 4, "非法数据：pik校验值长度只能为4");
		}
		System.arraycopy(PIKKCV, 0, content, nextLength, PIKKCV.length);
		// nextLength reaches 68 only when every block is full; shorter blocks leave zero bytes at
		// the end of the fixed array, and those are still sent.
		nextLength += PIKKCV.length;
		
		// The whole 68-byte array is sent with 12 as translate's third argument and the MIDDLE
		// timeout class.
		if (util.translate(CMD_FILLING_WORK_KEY, content, 12,
				TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
		
	}

	/**
	 * 计算mac
	 * @param id 密钥id
	 * @param index 密钥索引
	 * @param msgBy 用于计算mac的数据
	 * @return pos机返回的数据
	 */
	public byte[] calMac(int id,int index,byte[] msgBy) throws Exception {
		if (null == msgBy) {
			throw new MPOSException((byte) 4, "非法数据：用于计算mac的数据不能为空");
		}
		//---id----密钥索引--length--内容(msg)
		byte[] content = new byte[msgBy.length + 4];
		// Layout is id, index, a 2-byte big-endian length and the message, e.g. a 20-byte message
		// gives content[2]=0x00, content[3]=0x14 and a 24-byte payload.
		content[0] = (byte) id;
		content[1] = (byte) index;
		
		content[3] = (byte) (msgBy.length & 0xff);
		content[2] = (byte) ((msgBy.length >> 8) & 0xff);
		
		System.arraycopy(msgBy, 0, content, 4, msgBy.length);
		if (util.translate(CMD_CALCULATE_MAC, content, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			// Returns the shared cBuffer reference itself, not a copy.
			return cBuffer;
		}
	}
	
	/**
	 * 校验mac
	 * @param id 密钥id
	 * @param index 密钥索引
	 * @param mac 待校验的mac
	 * @param msgBy 计算mac的数据
	 * @return true 表示校验成功
	 */
	public boolean checkMac(int id,int index,byte[] mac,byte[] msgBy) throws Exception {
		
		if (null == msgBy) {
			throw new MPOSException((byte) 4, "非法数据：计算mac的数据不能为空");
		}
		if(null == mac){
			throw new MPOSException((byte) 4, "非法数据：待校验的mac不能为空");
		}
		
		//--1--- id-----密钥索引------mac的值---------------msg
		//-2------index--------------length---------------内容
		byte[] content = new byte[msgBy.length + 4 + mac.length];
		// Layout is id at 0, index at 1, then the MAC from offset 2; the length bytes are written
		// at fixed offsets 10..11, which line up with the message start 4+mac.length only for an
		// 8-byte MAC (MAC at 2..9, message from 12).
		content[0] = (byte) id;
		content[1] = (byte) index;
		
		content[11] = (byte) (msgBy.length & 0xff);
		content[10] = (byte) ((msgBy.length >> 8) & 0xff);
		
		System.arraycopy(mac, 0, content, 2, mac.length);
		System.arraycopy(msgBy, 0, content, 4+mac.length, msgBy.length);
		if (util.translate(CMD_CHECK_MAC, content, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			boolean flag = false;
			// The reply is decoded as text with the platform charset: exactly "00" returns true,
			// while "FF" and any other text both return false.
			String str = new String(cBuffer);
			if("00".equals(str)){
				flag = true;//相等表示校验成功
			}else if("FF".equals(str)){
				flag = false;//校验失败
			}
			return flag;
		}
	}
	
	/**
	 * 获取密钥校验值
	 * @param type 密钥类型
	 * @param index 密钥索引 
	 * @return pos机返回的校验数据
	 */
	public byte[] getCheckVal(int type,int index) throws Exception {
		//-1------密钥类型----密钥索引
		byte[] content = new byte[2];
		// Two-byte payload: key type, then key index, each truncated to one byte.
		content[0] = (byte) type;
		content[1] = (byte) index;
		
		if (util.translate(CMD_GET_CHECKVAL, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
		
	}
	
	/**
	 * DUKPT方式刷卡指令
	* @param bt 
	* 		  密钥类型
	* @param VL1
	* 		  业务激活码，8字节，为空时填0xFF
	* @param actNo   
	* 		   业务索引号
	* @param error   
	* 		   错误ID
	* @param msg       
	* 		   错误提示信息，不足10字节时补空格
	* @param amount 
	* 		  交易金额，6字节
	* @param index 
	* 		  密钥索引
	* @param type
	* 		  预读磁道数据标志：0x00 中间包     0x01 结束包，其他值按0x00处理
	* @param key_value
	* 		  密钥键值
	* @param mode
	* 		  交易模式(0x01:IC + Mag 0x02:Mag only)，其他值按0x01处理
	* @throws Exception
	*/
	public boolean startSwipeDUKPT(byte bt,byte[] VL1,int actNo,int error,
			byte[] msg,
			byte[] amount,byte[] index,int type,
			byte[] key_value,int mode) throws Exception {
		
		// The amount must be exactly 6 bytes; a null amount throws NullPointerException here.
		if(amount.length!=6){
			throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
		}
		
		int typ_index = 0;
		if(null != index){
			typ_index = index.length;
		}
		int typ_value = 0;
		if(null != key_value){
			typ_value = key_value.length;
		}
		
		//密钥类型(1)+激活码(8)+业务索引(1)+错误ID(1)+错误消息(10)+金额(6)
		//+索引长度(1)+索引+标志(1)+键值长度(1)+键值+交易模式(1)
		byte[] content = new byte[typ_index+31+typ_value];
		// The fixed part is 31 bytes (type 1, code 8, business index 1, error 1, message 10,
		// amount 6, and four single bytes for index length, flag, key-value length and mode), plus
		// the index and key-value bytes; e.g. a 2-byte index and a 16-byte key value give 49
		// bytes.
		content[0] = bt;
		// A null activation code becomes eight 0xFF bytes; a non-null code must be exactly 8
		// bytes.
		if(null == VL1){
			VL1 = new byte[8];
			Arrays.fill(VL1, (byte)0xff);
		}else if(VL1.length!=8){
			throw new MPOSException((byte) 4, "非法数据：业务激活码长度必须为8");
		}
		System.arraycopy(VL1, 0, content, 1,VL1.length);
		content[9] = (byte) actNo;
		content[10] = (byte) error;
		// A null message becomes ten spaces (0x20) at offsets 11..20.
		if(null == msg){
			msg = new byte[10];
			Arrays.fill(msg, (byte)0x20);
			System.arraycopy(msg, 0, content, 11,msg.length);
		}else{
				System.arraycopy(msg, 0, content, 11,msg.length);
				// A shorter message is padded with spaces up to 10 bytes, e.g. a 6-byte message
				// gets spaces at 17..20.
				int le = 10- msg.length;
				if(le > 0){
					byte[] pad = new byte[le];
					Arrays.fill(pad, (byte)0x20);
					System.arraycopy(pad, 0, content, 11+msg.length,pad.length);
				}
		}
		// The amount fills offsets 21..26.
		System.arraycopy(amount, 0, content, 21,amount.length);
		// Any flag other than 0 or 1 is sent as 0 (middle packet).
		if(type != 0 && type != 1){
			type = 0;
		}
		// The index length goes at 27 and the index bytes from 28, so every field after it shifts
		// by the index length.
		content[27] = (byte) typ_index;
		if(typ_index > 0){
			System.arraycopy(index, 0, content, 28, typ_index);//密钥索引
		}
		// Trace with a 2-byte index and a 16-byte key value: flag at 30, key length at 31, key
		// value at 32..47, mode at 48, the last byte.
		content[28+typ_index] = (byte)type;
		content[29+typ_index] = (byte) typ_value;
		if(typ_value > 0){
			System.arraycopy(key_value, 0, content, 30+typ_index, typ_value);//密钥键值
		}
		// Any mode other than 1 or 2 is sent as 1 (IC plus magnetic stripe).
		if(mode!=1 && mode!=2){
			mode = 1;
		}
		content[content.length-1] = (byte) mode;
		if (util.translate(CMD_SWIPE_CARD_DUKPT, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 上报结果 
	 * @param int type
	 * @return 上报失败时返回-1
	 */
	public int reportSwipeResult(int type) {
		// Declares no checked exception; on success the serial number is byte 2 of cBuffer masked
		// to 0..255, otherwise -1.
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_SWIPE_CARD_RESAULT, type)) {
			/** 交易序号 */
			int index = cBuffer[2]&0xff;
			return index;
		}else{
			return -1;
		}
	}
	
	/**
	 * 读取DUKPT方式加密的预读磁道数据
	 * @return
	 * @throws Exception
	 */
	public byte[] getSwipeDUKPTData() throws Exception {
		// Sends no payload and returns the shared cBuffer holding the reply.
		if (util.translate(CMD_READ_TDB_DATA_DUKPT, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * DUKPT方式输入PIN
	 * @param serviceCode 激活码，为空时填0xFF
	 * @param type 业务类型
	 * @param actNo PIN允许的最大个数
	 * @param error PIN允许的最小个数
	 * @return
	 * @throws Exception
	 */
	public boolean startInputPIN_DUKPT(byte[] serviceCode, int type, int actNo,
			int error) throws Exception {

		// Requires 4 <= error <= actNo <= 12, where error is the minimum and actNo the maximum PIN
		// length per the doc; e.g. (actNo 6, error 4) passes and (actNo 4, error 6) is rejected.
		if (actNo > 12 || error < 4 || actNo < error) {
			throw new MPOSException((byte) 4,
					"非法数据:pin允许的个数参数有误");
		}

		// Eleven bytes: 8-byte code, then type, then the minimum before the maximum, the reverse
		// of the parameter order.
		byte[] content = new byte[11];
		if (null == serviceCode) {
			serviceCode = new byte[8];
			Arrays.fill(serviceCode, (byte) 0XFF);
		} else if (serviceCode.length != 8) {
			throw new MPOSException((byte) 4,
					"非法数据：业务激活码的长度必须为8");
		}
		System.arraycopy(serviceCode, 0, content, 0, serviceCode.length);
		content[8] = (byte) type;
		content[9] = (byte) error;
		content[10] = (byte) actNo;

		if (util.translate(CMD_START_INPUT_PIN_DUKPT, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	
	/**
	 * 上报输入PIN的结果
	 * @param type
	 * @return 上报失败时返回-1
	 */
	public int reportInputPinResult(int type) {
		// Same pattern as reportSwipeResult: on success returns byte 2 of cBuffer as 0..255,
		// otherwise -1.
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_INPUT_PIN_RESAULT, type)) {
			/** 交易序号 */
			int index = cBuffer[2]&0xff;
			return index;
		}else{
			return -1;
		}
	}
	
	
	/**
	 * 读取DUKPT方式的PIN数据
	 * @return
	 * @throws Exception
	 */
	public byte[] getPinDUKPTData() throws Exception {
		// Sends no payload; the reply is returned as the shared cBuffer reference.
		if (util.translate(CMD_READ_PINBLOCK_DUKPT, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}

	/**
	 * 获取时间
	 * 
	 * @return pos机返回的时间数据
	 */
	public byte[] getTime() throws Exception {
		// Uses the MIDDLE timeout class and returns the reply bytes exactly as received.
		if (util.translate(CMD_READ_CUR_DATE, null, 0, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 设置时间
	 * @param current
	 * 		14字节的当前时间
	 * @return
	 * @throws Exception
	 */
	public boolean setTime(byte[] current) throws Exception {
		// Exactly 14 bytes are required and sent unchanged; a null array throws
		// NullPointerException on the length check.
		if(current.length!=14){
			throw new MPOSException((byte) 4, "非法数据：时间长度必须为14");
		}
		if (util.translate(CMD_SET_CUR_DATE, current, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 *此指令用于存储并读取中断刷卡业务数据
	 * @param mode
	 *            2字节
	 * @param id 交易id，2字节
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public boolean setData(byte[] mode ,byte[] id, byte[] data)
			throws Exception {
		// Only the first 2 bytes of mode and id are read; shorter arrays make arraycopy throw
		// ArrayIndexOutOfBoundsException, and data follows from offset 4.
		byte[] content = new byte[data.length + 4];

		System.arraycopy(mode, 0, content, 0, 2);
		System.arraycopy(id, 0, content, 2, 2);
		System.arraycopy(data, 0, content, 4, data.length);
		// Passes 30 as translate's third argument with the MIDDLE timeout class, as the 4-argument
		// setData overload also does.
		if (util.translate(CMD_SET_DATA, content, 30, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 此指令用于存储并读取中断刷卡业务数据
	 * @param mode
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public byte[] getData(byte[] mode ,byte[] id) throws Exception {
		// Same 4-byte mode and id header as setData, but with no data and a different command; the
		// reply is logged in hex before it is returned.
		byte[] content = new byte[4];

		System.arraycopy(mode, 0, content, 0, 2);
		System.arraycopy(id, 0, content, 2, 2);

		if (util.translate(CMD_READ_DATA, content, 30, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			Log.d(HexUtil.toString(cBuffer));
			return cBuffer;
		}
	}

	/**
	 * 此指令用于复位MPOS设备
	 * @return true：复位成功（复位失败会抛出异常）
	 */
	public boolean reset() throws Exception {
		// The static CorresponseUtil.setTimeout call runs before the reset is sent, which is then
		// sent with the ONE timeout class.
		CorresponseUtil.setTimeout();
		if (util.translate(CMD_RESET_OPERATE, null, 0, TIMEOUT_TYPE.ONE) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}

	/**
	 * @info 设置MPOS机具序列号
	 * @param sn
	 *            mpos序列号
	 * @return True:设置成功（失败会抛异常）
	 * @throws Exception
	 */
	public boolean setCMPOSSN(String sn) throws Exception {
		byte[] sendData = null;
		try {
			sendData = sn.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
		}
		// The GBK length is truncated to a byte and must not exceed 32.
		byte length = (byte) sendData.length;

		if (length > 32) {
			throw new MPOSException((byte) 4, "非法数据");
		}

		byte[] send = null;
		// A serial of exactly 32 bytes gets a leading length byte (33 bytes in total); any other
		// length is right-padded with zero bytes to 32 with no length byte, e.g. a 10-byte serial
		// is followed by 22 zeros.
		switch (length) {

		case 32:
			send = ByteUtil.append(length, sendData);
			break;
		default:
			send = ByteUtil.append(sendData, new byte[32 - length]);
			break;
		}
		if (util.translate(CMD_SET_MPOS_NUMBER, send, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 更新CA
	 * @param type
	 *            1个byte CA信息
	 * @param ca
	 *            不定长度byte
	 * @return
	 * @throws Exception
	 */
	public boolean updateCA(int type, byte[] ca) throws Exception {
		
		byte[] content;
		// The payload is a type byte followed by the CA data; a null CA sends the type byte alone.
		if (null != ca) {
			content = new byte[ca.length + 1];
			System.arraycopy(ca, 0, content, 1, ca.length);
		} else {
			content = new byte[1];
		}
		content[0] = (byte)type;
		if (util.translate(CMD_UPDATE_PUBLIC_KEY, content, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}

	}
	
	/**
	 * 更新AID
	 * @param type
	 * @param aid
	 * @return
	 * @throws Exception
	 */
	public boolean updateAID(int type, byte[] aid) throws Exception {
		byte[] content;
		// Same shape as updateCA: a type byte, then the AID bytes if any.
		if (null != aid) {
			content = new byte[aid.length + 1];
			System.arraycopy(aid, 0, content, 1, aid.length);
		} else {
			content = new byte[1];
		}
		content[0] = (byte)type;
		if (util.translate(CMD_UPDATE_AID, content, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}

	/**
	 * 发送TLV报文执行PBOC流程
	 * 
	 * @param fromPos
	 *            TLV数据，不能为空
	 */
	public boolean startPBOC(byte[] fromPos) throws Exception {
		// The TLV bytes are sent as given, with no added header; only null is refused.
		if (null == fromPos) {
			throw new MPOSException((byte) 4, "非法数据：tlv数据不能为空");
		}
		if (util.translate(CMD_EXECUTE_PBOC, fromPos, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 上报结果的结束状态
	 * @param type
	 * @return 状态为0时返回true，状态为0x33时返回false，其他状态抛出异常
	 * @throws Exception
	 */
	public boolean reportPBOCResult(int type) throws Exception {
		// On a successful report, byte 2 of cBuffer decides: 0 returns true, 51 (0x33) returns
		// false, and any other value throws; a failed report also returns false, so false does not
		// say which case occurred.
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_REPORT_PBOC, type)) {
			byte value = cBuffer[2];
			Log.d("",value+"");
			if(value==0){
				return true;
			}else if(value == 51){
				Log.d("","AE");
				return false;
			}else{
				throw throwException(cBuffer);
			}
		}
		return false;
	}
	
	/**
	 * @return 获取执行PBOC的结果
	 * @throws Exception
	 */
	public byte[] getPBOCData() throws Exception {
		// Returns the reply of the read command as the shared cBuffer reference.
		if (util.translate(CMD_READ_PBOC_RESULT, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * PBOC第二次授权
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public boolean secondPBOC(byte[] data) throws Exception {
		// The data is passed unchecked, so a null array goes to translate as a null payload, as
		// the no-payload commands do.
		if (util.translate(CMD_EXECUTE_PBOC_SECOND_AUTH, data, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 上报PBOC第二次授权的结果
	 * @param type
	 * @return 状态为0时返回true，上报失败返回false，其他状态抛出异常
	 * @throws Exception
	 */
	public boolean reportSecondPBOCResult(int type) throws Exception {
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_REPORT_PBOC_SECOND_AUTH, type)) {
			// Any nonzero status in byte 2 throws an exception built from cBuffer; only 0 returns
			// true.
			if (cBuffer[2] != 0) {
				throw throwException(cBuffer);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 读取PBOC第二次授权的结果
	 * @return
	 * @throws Exception
	 */
	public byte[] getSecondPBOCData() throws Exception {
		if (util.translate(CMD_READ_PBOC_SECOND_AUTH, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 结束PBOC流程
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public boolean endPBOC(int type) throws Exception {
		// A single byte carrying type, truncated to its low 8 bits.
		byte[] content = new byte[1];
		content[0] = (byte) type;
		if (util.translate(CMD_END_PBOC, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 查询电子现金余额
	 * @param type 预读电子现金数据标志字节
	 * @return
	 * @throws Exception
	 */
	public boolean query_e_cash(byte type) throws Exception {
		byte[] content = new byte[1];
		content[0] = type;
		// Passes 20 as translate's third argument, as getECashQueryData and update_app also do.
		if (util.translate(CMD_START_ELECTRONIC_CASH_BALANCE, content, 20, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 上报电子现金余额查询结果
	 * @param type
	 * @return
	 */
	public boolean reportECahsQueryResult(int type) throws Exception {
		ReportResult res = new ReportResult(util);
		// Unlike the other report methods, a failed report here throws an exception built from
		// cBuffer instead of returning a sentinel.
		if (res.getReportResult(CMD_REPORT_ELECTRONIC_CASH_BALANCE, type)) {
			return true;
		}else{
			throw throwException(cBuffer);
		}
	}
	
	/**
	 * 读取电子现金余额查询数据
	 * @return
	 * @throws Exception
	 */
	public byte[] getECashQueryData() throws Exception {
		// Sends no payload but still passes 20 as the third argument.
		if (util.translate(CMD_READ_ELECTRONIC_CASH_BALANCE, null, 20, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 更新应用数据
	 * @param byte status
	 * @param byte[] appInfo 4字节
	 * @param byte[] appData 应用数据
	 * @return pos机返回的数据
	 * @throws Exception
	 */
	public byte[] update_app(byte status,byte[] appInfo,byte[] appData) throws Exception {
		// appInfo must be exactly 4 bytes; a null appInfo throws NullPointerException.
		if (appInfo.length!=4) {
			throw new MPOSException((byte) 4, "非法参数");
		}
		byte[] leng = new byte[2];
		byte[] content;
		if(null != appData){
			// The decimal digits of appData.length, prefixed with "0000", go through
			// StringUtil.hexStr2Bytes, and the last two resulting bytes become the length field.
			byte[] content_leng = StringUtil.hexStr2Bytes("0000"+appData.length);
			leng[0] = content_leng[content_leng.length-2];
			leng[1] = content_leng[content_leng.length-1];
			// Seven header bytes are status(1) + appInfo(4) + length(2); with null appData the
			// length bytes stay zero and only the header is sent.
			content = new byte[appData.length + 7];
		}else{
			content = new byte[7];
		}
		
		content[0] = status;
		System.arraycopy(appInfo, 0, content, 1, appInfo.length);
		System.arraycopy(leng, 0, content, 1+appInfo.length, leng.length);
		if(null != appData){
			System.arraycopy(appData, 0, content, 1+appInfo.length+leng.length, appData.length);
		}
		if (util.translate(CMD_UPDATE_APP, content, 20, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 刷卡指令
	* @param bt 
	* 		  密钥类型
	* @param VL1
	* 		  业务激活码，8字节，为空时填0xFF
	* @param actNo   
	* 		   业务索引号
	* @param error   
	* 		   错误ID
	* @param msg       
	* 		   错误提示信息
	* @param amount 
	* 		  交易金额，6字节
	* @param mode
	* 	00: 磁条卡 
	*	01 : IC 卡（带磁条）
	* @param pan
	* 		  IC卡时使用
	* @param pan_length 
	* 		  倒数第三字节
	* @param len_top
	* 		  倒数第二字节
	* @param len_botton
	* 		  最后一字节
	* @throws Exception
	*/
	public boolean startSwipe(byte bt,byte[] VL1,int actNo,int error,
			byte[] msg,
			byte[] amount,int mode,byte[] pan,
			int pan_length,int len_top,int len_botton) throws Exception {
		
		if(amount.length!=6){
			throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
		}
		
		byte[] content = null;
		
		// Only modes 0 (magnetic stripe) and 1 (IC card) allocate a payload; mode 0 uses 32 bytes
		// with a PAN length of 0 at offset 28.
		if(mode == 0){//磁条卡
			content = new byte[32];
			content[28] = 0;
		}
		
		// For IC cards the PAN length goes at 28 and the PAN from 29, growing the payload by
		// pan.length.
		if(mode == 1){//ic卡
			content = new byte[32 +pan.length];
			content[28] = (byte) pan.length;
			System.arraycopy(pan, 0, content, 29, pan.length);
		}
		
		// The shared header uses the same offsets as startSwipeDUKPT: type 0, code 1..8, business
		// index 9, error 10, message 11..20, amount 21..26, mode 27.
		content[0] = bt;
		if(null == VL1){
			VL1 = new byte[8];
			Arrays.fill(VL1, (byte)0xff);
		}else if(VL1.length!=8){
			throw new MPOSException((byte) 4, "非法数据：业务激活码长度必须为8");
		}
		System.arraycopy(VL1, 0, content, 1,VL1.length);
		content[9] = (byte) actNo;
		content[10] = (byte) error;
		if(null == msg){
			msg = new byte[10];
			Arrays.fill(msg, (byte)0x20);
			System.arraycopy(msg, 0, content, 11,msg.length);
		}else{
			// A shorter message here leaves zero bytes after it rather than spaces, because the
			// copied pad array is all zeros.
			System.arraycopy(msg, 0, content, 11,msg.length);
			int le = 10- msg.length;
			if(le > 0){
				byte[] pad = new byte[le];
				System.arraycopy(pad, 0, content, 11+msg.length,pad.length);
			}
		}
		System.arraycopy(amount, 0, content, 21,amount.length);
		content[27] = (byte)mode;
		// The last three bytes follow the PAN: with mode 0 they are 29..31, and with a 10-byte PAN
		// they are 39..41, right after the PAN at 29..38.
		content[content.length-3] = (byte)pan_length;
		content[content.length-2] = (byte)len_top;
		content[content.length-1] = (byte)len_botton;
		if (util.translate(CMD_SWIPE_CARD, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 读取预读磁道数据
	 * @return
	 * @throws Exception
	 */
	public byte[] getSwipeData() throws Exception {
		// The read command for card data that the non-DUKPT startSwipe requests; it returns the
		// shared cBuffer.
		if (util.translate(CMD_READ_TDB_DATA, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**输入PIN
	 * @param serviceCode 激活码，为空时填0xFF
	 * @param type 业务类型
	 * @param actNo PIN允许的最大个数
	 * @param error PIN允许的最小个数
	 * @param flag 提示类型
	 * @param index 账户，8字节，为空时填0xFF
	 * @return
	 * @throws Exception
	 */
	public boolean startInputPin(byte[] serviceCode, int type, int actNo, int error, int flag, 
			byte[] index) throws Exception {

		// Same length rule as the DUKPT PIN entry: 4 <= minimum <= maximum <= 12.
		if (actNo > 12 || error < 4 || error > actNo) {
			throw new MPOSException((byte) 4, "非法数据：pin允许个数参数有误");
		}

		// Twenty bytes: 8-byte code, type, minimum, maximum, prompt flag, then an 8-byte account.
		byte[] content = new byte[20];
		if (null == serviceCode) {
			serviceCode = new byte[8];
			Arrays.fill(serviceCode, (byte) 0XFF);
		} else if (serviceCode.length != 8) {
			throw new MPOSException((byte) 4, "非法数据：业务激活码长度必须为8");
		}
		// 数据开始组装
		System.arraycopy(serviceCode, 0, content, 0, serviceCode.length);
		// The minimum is written before the maximum, unlike the parameter order.
		content[8] = (byte) type;
		content[9] = (byte) error;
		content[10] = (byte) actNo;
		content[11] = (byte) flag;
		// A null account becomes eight 0xFF bytes; a non-null account must be exactly 8 bytes.
		if (null == index) {
			index = new byte[8];
			Arrays.fill(index, (byte) 0XFF);
		} else if (index.length != 8) {
			throw new MPOSException((byte) 4, "非法数据：账户长度必须为8");
		}
		System.arraycopy(index, 0, content, 12, index.length);

		if (util.translate(CMD_START_INPUT_PIN, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 读取PIN数据
	 * @return
	 * @throws Exception
	 */
	public byte[] getPinData() throws Exception {
		// Sends no payload and returns the reply cBuffer unchanged.
		if (util.translate(CMD_READ_PINBLOCK, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	
	/**
	 * 输入PIN并显示卡号
	 * @param serviceCode 激活码，8字节
	 * @param actNo PIN允许的最大个数
	 * @param error PIN允许的最小个数
	 * @param type 业务类型
	 * @param flag 提示类型
	 * @param index 账户，8字节
	 * @param content_type 交易类型，10字节
	 * @param amount 交易金额，6字节
	 * @param length_pan
	 * @param pan
	 * @return
	 * @throws Exception
	 */
	public boolean startInputPIN(byte[] serviceCode, int actNo, int error, int type,
			int flag, byte[] index, byte[] content_type,byte[] amount,byte length_pan,byte[] pan) throws Exception {
		
		if (actNo > 12 || error < 4 || error > actNo) {
			throw new MPOSException((byte) 4, "非法数据：pin允许输入个数的参数有误");
		}
		if (content_type.length != 10) {
			throw new MPOSException((byte) 4, "非法数据：交易类型长度必须为10");
		}
		if (amount.length != 6) {
			throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
		}
		
		byte[] content;
		// Thirty-eight fixed bytes; with a PAN, byte 37 holds pan.length and the PAN starts at 38,
		// while without one byte 37 stays 0.
		if(null == pan){
			content = new byte[38];
		}else{
			content = new byte[38+pan.length];
			content[37] = (byte) pan.length;
		}
		// 数据开始组装
		System.arraycopy(serviceCode, 0, content, 0, 8);
		// serviceCode and index get no null substitution here and must each hold at least 8 bytes;
		// the layout is code 0..7, type 8, min 9, max 10, flag 11, account 12..19, transaction
		// type 20..29, amount 30..35, and the caller's length_pan at 36.
		content[8] = (byte) type;
		content[9] = (byte) error;
		content[10] = (byte) actNo;
		content[11] = (byte) flag;

		System.arraycopy(index, 0, content, 12, 8);
		System.arraycopy(content_type, 0, content, 20, 10);
		System.arraycopy(amount, 0, content, 30, 6);
		content[36] = length_pan;
		if(null != pan){
			System.arraycopy(pan, 0, content, 38, pan.length);
		}
		if (util.translate(CMD_START_INPUT_PIN_WHOWPAN, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	
	/**
	 * DUKPT方式输入PIN并显示卡号
	 * @param serviceCode 激活码，8字节
	 * @param type 业务类型
	 * @param error PIN允许的最小个数
	 * @param actNo PIN允许的最大个数
	 * @param content_type 交易类型，10字节
	 * @param amount 交易金额，6字节
	 * @return
	 */
	public boolean startInputPIN_DUKPT(byte[] serviceCode, int type, int error, int actNo,
			byte[] content_type,byte[] amount,byte length_pan,byte[] pan) throws Exception {
		
		if (actNo > 12 || error < 4 || actNo < error) {
			throw new MPOSException((byte) 4, "非法数据：pin允许输入个数的参数有误");
		}
		if (content_type.length != 10) {
			throw new MPOSException((byte) 4, "非法数据：交易类型长度必须为10");
		}
		if (amount.length != 6) {
			throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
		}
		
		byte[] content;
		// Twenty-nine fixed bytes without a flag or an account: code 0..7, type 8, min 9, max 10,
		// transaction type 11..20, amount 21..26, length_pan 27, PAN length 28, and the PAN from
		// 29.
		if(null == pan){
			content = new byte[28+1];
			content[28] = 0;
		}else{
			content = new byte[28+1+pan.length];
			content[28] = (byte) pan.length;
		}
		// 数据开始组装
		System.arraycopy(serviceCode, 0, content, 0, 8);
		// serviceCode is copied without null substitution and must hold at least 8 bytes.
		content[8] = (byte) type;
		content[9] = (byte) error;
		content[10] = (byte) actNo;

		System.arraycopy(content_type, 0, content, 11, 10);
		System.arraycopy(amount, 0, content, 21, 6);
		content[27] = length_pan;
		if(null != pan){
			System.arraycopy(pan, 0, content, 29, pan.length);
		}
		if (util.translate(CMD_START_INPUT_PIN_DUKPT_SHOWPAN, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**用于在 MPOS 的LCD上面显示字符串
	 * @param line2_align 第二行显示位置，0~22
	 * @param line2_content 第二行显示内容
	 * @param line3_align 第三行显示位置，0~22
	 * @param line3_content 第三行显示内容
	 * @param line4_align 第四行显示位置，0~22
	 * @param line4_content 第四行显示内容
	 * @param flag 显示退出类型
	 * @return
	 * @throws Exception
	 */
	public boolean displayOnTerminal(int line2_align,byte[] line2_content,int line3_align,byte[] line3_content,int line4_align,byte[] line4_content,
			int flag) throws Exception{
		// Each line's position must be 0..22; only the positions are checked, not the content
		// lengths, which are truncated to one byte.
		if(line2_align>22 || line2_align<0){
			throw new MPOSException((byte) 4, "非法数据：第二行显示数据长度非法");
		}
		if(line3_align>22 || line3_align<0){
			throw new MPOSException((byte) 4, "非法数据：第三行显示数据长度非法");
		}
		if(line4_align>22 || line4_align<0){
			throw new MPOSException((byte) 4, "非法数据：第四行显示数据长度非法");
		}
		
		
			int line2 = 0;
			if(null != line2_content){
				line2 = line2_content.length;
			}
			int line3 = 0;
			if(null != line3_content){
				line3 = line3_content.length;
			}
			int line4 = 0;
			if(null != line4_content){
				line4 = line4_content.length;
			}
			
			// Each line takes a position byte, a length byte and its content, and a final exit
			// flag is added, so the size is 7 plus the three content lengths; e.g. lines of 4, 0
			// and 6 bytes give 17 bytes.
			byte[] content = new byte[line2+1+1 +2+line3 +2+line4 + 1];//最后一字节为退出类型
		
			content[0] = (byte)line2_align;
			content[1] = (byte) line2;//第二行显示长度
			if(line2>0){
				System.arraycopy(line2_content, 0, content, 2,line2);//第二行内容
			}
			
			content[2+line2] = (byte) line3_align;
			content[3+line2] = (byte) line3;//第三行显示长度
			if(line3>0){
				System.arraycopy(line3_content, 0, content, 2+1+1+line2,line3);//第三行内容
			}
			
			content[2+line3+1+1+line2] = (byte) line4_align;
			content[3+line3+1+1+line2] = (byte) line4;//第四行显示长度
			if(line4>0){
				System.arraycopy(line4_content, 0, content, 2+1+1+1+1+line2+line3,line4);//第四行内容
			}
			// The exit flag lands on the last index, 6 + line2 + line3 + line4.
			content[2+1+1+1+1+line2+line3 + line4] = (byte) flag;//退出类型
		
		if (util.translate(CMD_DISPLAY_ON_TERMI, content, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}	
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers write throw
	 * throwException(cBuffer); every call site passes cBuffer itself, so the null check and the
	 * read of byte 2 see the same array. A non-empty reply is logged in hex and becomes
	 * MPOSException(2, status byte at offset 2), while a null or empty reply becomes code 21, a
	 * communication error.
	 */
	private MPOSException throwException(byte[] buffer) {
		if (null != cBuffer && cBuffer.length > 0) {
			Log.d("MPOSException", HexUtil.toString(cBuffer));
			MPOSException exception = new MPOSException(
					2, buffer[2]);
			return exception;
		}

		return new MPOSException((byte) 21, "通讯异常");
	}

	private byte[] tlv2ByteLen(byte[] tlv) {

		// The TLV length's decimal digits are left-padded to 4 digits and passed to HexUtil.toBCD,
		// e.g. 300 bytes become "0300"; lengths above 9999 keep all their digits.
		String len = String.valueOf(tlv.length);

		String lenNew = addZeroForNum(len, 4);
		return HexUtil.toBCD(lenNew);
	}

	/**
	 * 字符串不够补零
	 * 
	 * @param str
	 * @param strLength
	 * @return
	 */
	private String addZeroForNum(String str, int strLength) {
		// Prepends "0" one character at a time until the target length is reached, e.g. ("7", 4)
		// gives "0007"; strings already that long or longer come back unchanged.
		int strLen = str.length();
		if (strLen < strLength) {
			while (strLen < strLength) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);// 左补0
				str = sb.toString();
				strLen = str.length();
			}
		}
		return str;
	}
	
	/**
	 * 服务激活指令
	 * @param init_length   业务激活码前缀   2字节
	 * @param mid										商户编号      6字节
	 * @param tid 									 6字节
	 * @param keyInfo 								12字节
	 * @param VLkey                         4字节
	 * @param mode                                主密钥类型 1字节
	 * @return
	 * @throws Exception
	 */
	public boolean serviceActive(byte[] init_length,byte[] mid,byte[] tid,byte[] keyInfo,byte[] VLkey,byte mode) throws Exception {
		// Thirty-one bytes: prefix 0..1, mode 2, merchant number 3..8, terminal number 9..14, key
		// info 15..26, VLkey 27..30; only the leading bytes of each array are read, and shorter
		// arrays throw.
		byte[] send = new byte[31];
		System.arraycopy(init_length, 0, send, 0, 2);
		send[2] = mode;
		System.arraycopy(mid, 0, send, 3, 6);
		System.arraycopy(tid, 0, send, 9, 6);
		System.arraycopy(keyInfo, 0, send, 15, 12);
		System.arraycopy(VLkey, 0, send, 15+12, 4);
		if (util.translate(CMD_SERVICE_ACTIVIDE, send, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 交易激活指令
	 * @param init_length   交易激活码前缀   2字节
	 * @param MID                   商户编号      6字节
	 * @param TID 					      6字节
	 * @param keyInfo 		      12字节
	 * @param VLkey                4字节
	 * @param mode                   主密钥类型 1字节
	 * @return
	 * @throws Exception
	 */
	public boolean tradeActive(byte[] init_length,byte[] MID,byte[] TID,byte[] keyInfo,byte[] VLkey,byte mode) throws Exception {
		// Same 31-byte layout as serviceActive, sent with the trade activation command.
		byte[] send = new byte[31];
		System.arraycopy(init_length, 0, send, 0, 2);
		send[2] = mode;
		System.arraycopy(MID, 0, send, 3, 6);
		System.arraycopy(TID, 0, send, 9, 6);
		System.arraycopy(keyInfo, 0, send, 15, 12);
		System.arraycopy(VLkey, 0, send, 15+12, 4);
		if (util.translate(CMD_TRADE_ACTIVIDE,  send, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 获取8583数据
	 * @return
	 * @throws Exception
	 */
	public byte[] get8583Data() throws Exception {
		// Sends no payload and returns the reply cBuffer.
		if (util.translate(CMD_GET_8583_DATA, null, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 获取MCPOS状态
	 * @return
	 * @throws Exception
	 */
	public PosStatus getPosStatus() throws Exception {
		// Uses the MIDDLE timeout class and parses the reply through PosStatus.
		if (util.translate(CMD_GET_POS_STATUS, null, 0,
				TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return new PosStatus(cBuffer);
		}
	}
	
	/**
	 * 解包8583
	 * @param ic_data    ic卡数据域
	 * @param status   交易结果状态
	 * @return
	 * @throws MPOSException
	 */
	public byte[] unPackage8583(byte[] ic_data,int status) throws MPOSException{ 
		byte[] send ;
		// The status byte comes first and the IC card data follows it; a null ic_data sends the
		// status byte alone.
		if(null != ic_data){
		send = new byte[ic_data.length + 1];
		send[0] = (byte) status;
		System.arraycopy(ic_data, 0, send, 1, ic_data.length);
		}else{
			send = new byte[1];
			send[0] = (byte) status;
		}
		if (util.translate(CMD_8583_RESAULT, send, 0,
				TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	
	/**
	 * 组合块封装
	 * @param MAC
	 * @param status
	 * @param msgDesc
	 * @param TLV_DATA
	 * @param aid
	 * @return
	 */
	public boolean sendPackage8583(byte[] MAC, int status,byte[] msgDesc,byte[] TLV_DATA,byte[] aid) throws MPOSException{
		
		byte[] byte_data;
		// A MAC is appended only when one is given and status is 0; otherwise the array is a fixed
		// 21 bytes, which must hold status + msgDesc + TLV_DATA + aid, and any space left over is
		// sent as zeros.
		if(MAC != null && (status == 0)){
			byte_data = new byte[msgDesc.length + 1 + TLV_DATA.length + aid.length + MAC.length];
		}else{
			byte_data = new byte[21];
		}
		byte_data[0] = (byte) status;
		// Order is status, message header, TLV data, AID, then the optional MAC, each copied right
		// after the previous one.
		System.arraycopy(msgDesc, 0, byte_data, 1, msgDesc.length);//协议头
		System.arraycopy(TLV_DATA, 0, byte_data, msgDesc.length+1, TLV_DATA.length);//应用数据
		System.arraycopy(aid, 0, byte_data, msgDesc.length+1+TLV_DATA.length, aid.length);
		if(MAC != null && (status == 0)){
			System.arraycopy(MAC, 0, byte_data, msgDesc.length+1+TLV_DATA.length +aid.length, MAC.length);
		}
		
		if (util.translate(CMD_SERVICE_ACTIVIDE, byte_data, 0,
				TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 执行命令之间暂存业务数据
	 * @param ChargerNote       //圈存
	 * @param TXNRecord        //交易记录
	 * @param ECashBalance       //电子现金余额
	 * @param business_mode
	 * @return
	 * @throws Exception
	 */
	public boolean setData(byte[] ChargerNote,byte[] TXNRecord,byte[] ECashBalance,byte[] business_mode)
			throws Exception {
		// Takes 2 bytes each from the first three arrays and then all of business_mode; it is sent
		// with the same command, third argument 30 and timeout class as the 3-argument setData.
		byte[] content = new byte[business_mode.length + 6];

		System.arraycopy(ChargerNote, 0, content, 0, 2);
		System.arraycopy(TXNRecord, 0, content, 2, 2);
		System.arraycopy(ECashBalance, 0, content, 4, 2);
		System.arraycopy(business_mode, 0, content, 6, business_mode.length);
		if (util.translate(CMD_SET_DATA, content, 30, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	/**
	 * 上报8583结果
	 * @param len
	 * @return pos机返回的数据，上报失败时返回null
	 */
	public byte[] reponse8583Result(int len) {
		ReportResult res = new ReportResult(util);
		// On success the whole reply is logged in hex and returned as the shared cBuffer; a failed
		// report returns null.
		if (res.getReportResult(CMD_8583_RESAULT, len)) {
			Log.i("上报结果"+StringUtil.byte2HexStr(cBuffer));
			return cBuffer;
		}else{
			return null;
		}
	}
	
	/**
	 * 上报8583结果
	 * @param len
	 * @return 状态码，上报失败时返回-1
	 */
	public int report8583Result(int len) {
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_8583_RESAULT, len)) {
			/** 状态码 */
			int code = cBuffer[2]&0X00ff;;
			// Uses the same report command as reponse8583Result but returns only byte 2, masked to
			// 0..255, or -1 on failure.
			return code;
		}else{
			return -1;
		}
	}
	
	/**
	 * 获取MPOS版本
	 * @return
	 * @throws Exception
	 */
	public MPOSNoConcatVersion getMPOSNoConcatVerion() throws Exception {
		// Same flow as getMPOSVerion with a different command constant; the reply is parsed by
		// MPOSNoConcatVersion.
		if (util.translate(CMD_NOCONCAT_READ_MPOS_VERSION, null, 0, TIMEOUT_TYPE.MIDDLE) != 0) {
			throw throwException(cBuffer);
		}
		return new MPOSNoConcatVersion(cBuffer);
	}
	
	/**
	 * 刷卡
	 * @param step
	 * @param mode 
	 * @param acctno
	 * @param amount 交易金额，6字节
	 * @param fallback_mode
	 * @param channels
	 * @param ec
	 * @param keyindex
	 * @param AC_flag
	 */
	public boolean startNoConcatSwipe(byte step,int mode,byte[] acctno,
			byte[] amount,int fallback_mode,int channels,int ec,int keyindex,int AC_flag) throws Exception {
		
		if(amount.length!=6){
			throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
		}
		
		// Twenty-three bytes: step, mode, account, 6-byte amount, then fallback mode, ec, key
		// index, AC flag and channels, so an account of exactly 10 bytes fills the array (7 + 6 +
		// 10 = 23), and a shorter one leaves trailing zeros.
		byte[] send = new byte[23];
		send[0] = step;
		send[1] = (byte) mode;
		System.arraycopy(acctno, 0, send, 2,acctno.length);
		System.arraycopy(amount, 0, send, 2+acctno.length,amount.length);
		send[2+acctno.length+amount.length] = (byte) fallback_mode;
		// ec, key index and the AC flag come before channels on the wire, although channels
		// precedes them in the parameter list.
		send[3+acctno.length+amount.length] = (byte) ec;
		send[4+acctno.length+amount.length] = (byte) keyindex;
		send[5+acctno.length+amount.length] = (byte) AC_flag;
		send[6+acctno.length+amount.length] = (byte) channels;
		
		if (util.translate(CMD_NOCONCAT_SWIPE_CARD, send, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
		
	}
	
	/**
	 * Sends no payload and returns the reply cBuffer; it uses the same command constant that
	 * reportNoconcatSwipeResult reports with.
	 */
	public byte[] getNoConcatSwipeData() throws Exception {
		if (util.translate(CMD_NOCONCAT_SWIPE_CARD_RESULT, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * @param type_report
	 * @return 上报失败时返回-1
	 */
	public int reportNoconcatSwipeResult(int type_report){
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_NOCONCAT_SWIPE_CARD_RESULT, type_report)) {
			/** 交易序号 */
			int index = cBuffer[1];
			// Reads byte 1 without masking, unlike the other report methods, which read a masked
			// byte 2, so reply values above 0x7F come back negative.
			return index;
		}else{
			return -1;
		}
	}
	
	/**
	 * 发送IC卡TLV数据执行PBOC流程
	 * @param IC_TLV 不能为空
	 * @return
	 */
	public boolean startNoConcatPBOC(byte[] IC_TLV) throws Exception {
		if (null == IC_TLV) {
			throw new MPOSException((byte) 4, "非法数据：tlv数据不能为空");
		}
		// The IC TLV bytes are sent as given; only null is refused.
		if (util.translate(CMD_NOCONCAT_EXECUTE_PBOC, IC_TLV, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return true;
		}
	}
	
	public int reportNoConcatPBOCResult(int type) throws Exception {
		ReportResult res = new ReportResult(util);
		if (res.getReportResult(CMD_NOCONCAT_REPORT_PBOC, type)) {
			// Returns the signed byte 1 of cBuffer on success and -1 when the report fails.
			return cBuffer[1];
		}
		return -1;
	}
	
	/**
	 * 读取PBOC结果数据
	 */
	public byte[] getNoConcatPBOCPBOCData() throws Exception {
		// Sends no payload and returns the reply cBuffer.
		if (util.translate(CMD_NOCONCAT_READ_PBOC_RESULT, null, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * 读取电子现金交易记录
	 * @param selector
	 * @param selector_id
	 * @param default_time
	 * @return
	 */
	public byte[] getEcashRecord(int selector,int selector_id,int default_time) throws MPOSException {
		// Three single bytes, selector, selector id and default time, each truncated to its low 8
		// bits.
		byte[] send = new byte[3];
		send[0] = (byte)selector;
		send[1] = (byte)selector_id;
		send[2] = (byte)default_time;
		if (util.translate(CMD_READ_ECASH_RECORD, send, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}
	
	/**
	 * @param selector
	 * @param lock_text_length
	 * @param lock_text
	 * @param timeout_second
	 * @return
	 * @throws MPOSException
	 */
	public byte[] delEcashRecord(int selector,byte[] lock_text_length,byte[] lock_text,byte[] timeout_second) throws MPOSException {
		// Forty-one bytes: the selector, then the three arrays back to back from offset 1; their
		// combined length must not exceed 40, and any unused tail is sent as zeros.
		byte[] send = new byte[1+20+20];
		send[0] = (byte)selector;
		System.arraycopy(lock_text_length, 0, send, 1, lock_text_length.length);
		System.arraycopy(lock_text, 0, send, 1+lock_text_length.length, lock_text.length);
		System.arraycopy(timeout_second, 0, send, 1+lock_text_length.length+lock_text.length, timeout_second.length);
		if (util.translate(CMD_READ_ECASH_RECORD, send, 0, TIMEOUT_TYPE.SHORT) != 0) {
			throw throwException(cBuffer);
		} else {
			return cBuffer;
		}
	}

}
