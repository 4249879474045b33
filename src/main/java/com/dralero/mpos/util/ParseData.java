/*
 * Treats a caller-supplied byte array as a fixed-offset record holding identifiers, two 32-byte
 * reserved blocks, two master keys, six work keys and a hardware number, with the last field
 * ending at byte 258. Getters read slices through ByteUtil.cut, and setters write into the same
 * array through ByteUtil.replace. The index-based methods setMK/getMK and setWK/getWK map index
 * pairs onto the fixed key slots. setWK decrypts an incoming work key with the chosen master key
 * and verifies its check value before storing it. getMac and getUnionPayMac look up a stored work
 * key and pass it to EncryptUtil.
 */
package com.dralero.mpos.util;

import com.dralero.exception.MPOSException;

public class ParseData {
	/**
	 * Holds the record by reference, because the constructor stores the argument itself, so every
	 * setter changes the caller's array as well.
	 */
	private byte[] data; // 数据

	/**
	 * get method
	 * 
	 * @return data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Length is not checked here; the accessors below reach offset 258 (242 + 16), so a shorter
	 * buffer can fail only when a field is accessed.
	 */
	public ParseData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return PSAM序列号
	 */
	public byte[] getPSAM() {
		// The PSAM field spans bytes 2..17; no accessor here touches bytes 0..1.
		return ByteUtil.cut( data, 2, 16 );
	}

	public void setPSAM( byte[] PSAM ) {
		// Normalises input to exactly 16 bytes: a longer value keeps its first 16 bytes, and a
		// shorter one goes to ByteUtil.format with target length 16 and fill value 255.
		if ( PSAM.length >= 16 ) {
			PSAM = ByteUtil.cut( PSAM, 0, 16 );
		} else {
			PSAM = ByteUtil.format( PSAM, 16, 255, true );
		}
		ByteUtil.replace( data, PSAM, 2 );
	}

	/**
	 * @return 商户号
	 */
	public byte[] getMerchantNum() {
		// The merchant number spans bytes 18..33, right after the PSAM.
		return ByteUtil.cut( data, 18, 16 );
	}

	public void setMerchantNum( byte[] merchantNum ) {
		if ( merchantNum.length >= 16 ) {
			merchantNum = ByteUtil.cut( merchantNum, 0, 16 );
		} else {
			merchantNum = ByteUtil.format( merchantNum, 16, 255, true );
		}
		ByteUtil.replace( data, merchantNum, 18 );
	}

	/**
	 * @return 终端号
	 */
	public byte[] getTerminalNum() {
		// The terminal number spans bytes 34..49.
		return ByteUtil.cut( data, 34, 16 );
	}

	public void setTerminalNum( byte[] terminalNum ) {
		if ( terminalNum.length >= 16 ) {
			terminalNum = ByteUtil.cut( terminalNum, 0, 16 );
		} else {
			terminalNum = ByteUtil.format( terminalNum, 16, 255, true );
		}
		ByteUtil.replace( data, terminalNum, 34 );
	}

	/**
	 * @return 预留信息
	 */
	public byte[] getData1() {
		// The first reserved block spans bytes 50..81; its setter normalises to 32 bytes instead
		// of 16.
		return ByteUtil.cut( data, 50, 32 );
	}

	public void setData1( byte[] data1 ) {
		if ( data1.length >= 32 ) {
			data1 = ByteUtil.cut( data1, 0, 32 );
		} else {
			data1 = ByteUtil.format( data1, 32, 255, true );
		}
		ByteUtil.replace( data, data1, 50 );
	}

	/**
	 * @return 预留信息
	 */
	public byte[] getData2() {
		// The second reserved block spans bytes 82..113.
		return ByteUtil.cut( data, 82, 32 );
	}

	public void setData2( byte[] data2 ) {
		if ( data2.length >= 32 ) {
			data2 = ByteUtil.cut( data2, 0, 32 );
		} else {
			data2 = ByteUtil.format( data2, 32, 255, true );
		}
		ByteUtil.replace( data, data2, 82 );
	}

	/**
	 * @return 主密钥1
	 */
	public byte[] getTMK1() {
		// Master key 1 spans bytes 114..129, and master key 2 follows at 130..145.
		return ByteUtil.cut( data, 114, 16 );
	}

	public void setTMK1( byte[] TMK1 ) {
		// Unlike the identifier setters, the key setters do no length normalisation; setMK checks
		// for 16 bytes, but direct callers must do that themselves.
		ByteUtil.replace( data, TMK1, 114 );
	}

	/**
	 * @return 主密钥2
	 */
	public byte[] getTMK2() {
		return ByteUtil.cut( data, 130, 16 );
	}

	public void setTMK2( byte[] TMK2 ) {
		ByteUtil.replace( data, TMK2, 130 );
	}

	/**
	 * @return 工作密钥1
	 */
	public byte[] getWK11() {
		// Work keys for master key 1 sit at 146, 162 and 178, and those for master key 2 at 194,
		// 210 and 226, each 16 bytes.
		return ByteUtil.cut( data, 146, 16 );
	}

	public void setWK11( byte[] WK11 ) {
		ByteUtil.replace( data, WK11, 146 );
	}

	/**
	 * @return 工作密钥1
	 */
	public byte[] getWK12() {
		return ByteUtil.cut( data, 162, 16 );
	}

	public void setWK12( byte[] WK12 ) {
		ByteUtil.replace( data, WK12, 162 );
	}

	/**
	 * @return 工作密钥1
	 */
	public byte[] getWK13() {
		return ByteUtil.cut( data, 178, 16 );
	}

	public void setWK13( byte[] WK13 ) {
		ByteUtil.replace( data, WK13, 178 );
	}

	/**
	 * @return 工作密钥2
	 */
	public byte[] getWK21() {
		return ByteUtil.cut( data, 194, 16 );
	}

	public void setWK21( byte[] WK21 ) {
		ByteUtil.replace( data, WK21, 194 );
	}

	/**
	 * @return 工作密钥2
	 */
	public byte[] getWK22() {
		return ByteUtil.cut( data, 210, 16 );
	}

	public void setWK22( byte[] WK22 ) {
		ByteUtil.replace( data, WK22, 210 );
	}

	/**
	 * @return 工作密钥2
	 */
	public byte[] getWK23() {
		return ByteUtil.cut( data, 226, 16 );
	}

	public void setWK23( byte[] WK23 ) {
		ByteUtil.replace( data, WK23, 226 );
	}

	/**
	 * @return 硬件序列号
	 */
	public byte[] getHardwareNum() {
		// The hardware number spans bytes 242..257 and is the last field in the layout.
		return ByteUtil.cut( data, 242, 16 );
	}

	public void setHardwareNum( byte[] HardwareNum ) {
		if ( HardwareNum.length >= 16 ) {
			HardwareNum = ByteUtil.cut( HardwareNum, 0, 16 );
		} else {
			HardwareNum = ByteUtil.format( HardwareNum, 16, 255, true );
		}
		ByteUtil.replace( data, HardwareNum, 242 );
	}

	/**
	 * @return 硬体版本资讯
	 */
	public byte[] getHardwareVer() {
		return null;
	}

	/**
	 * @return 软体版本资讯
	 */
	public byte[] getSoftwareVer() {
		return null;
	}

	/**
	 * @return 其他资讯
	 */
	public byte[] getVendorVer() {
		return null;
	}

	/**********************************************************************************/
	/**
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param key
	 *            密钥
	 */
	public void setMK( int masterKeyIndex, byte[] key ) throws MPOSException {
		// The length is checked before the index, so a bad key length and a bad index both raise
		// the same (2, 0x04) error.
		if ( key.length != 16 ) { // 密钥如果不是16字节
			throw new MPOSException( 2, (byte) 0x04 );// 密钥为格式错误
		}
		if ( 1 == masterKeyIndex ) {
			this.setTMK1( key );
		} else if ( 2 == masterKeyIndex ) {
			this.setTMK2( key );
		} else { // 主密钥索引不是 1 2 则抛出异常
			throw new MPOSException( 2, (byte) 0x04 );// 主密钥索引为密钥格式错误
		}
	}

	/**
	 * 根据主密钥索引来获取主密钥
	 * 
	 * @param masterKeyIndex
	 * @return 主密钥
	 */
	public byte[] getMK( int masterKeyIndex ) throws MPOSException {
		// Index 1 returns key 1 and any value other than 2 throws, so reaching the final return
		// means the index was 2.
		if ( 1 == masterKeyIndex ) { // 主密钥索引为 1
			return this.getTMK1();
		} else if ( 2 != masterKeyIndex ) { // 主密钥索引不是 1 2 则抛出异常
			throw new MPOSException( 2, (byte) 0x04 );// 密钥格式错误
		}

		return this.getTMK2();// 主密钥索引为 2
	}

	/**
	 * 根据主密钥索引,工作密钥索引 解密并设置工作密钥
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param workKeyIndex
	 *            工作密钥索引
	 * @param encrytedWorkKey
	 *            需要设置的工作密钥(使用主密钥加密后的结果)
	 */
	public void setWK( int masterKeyIndex, int workKeyIndex, byte[] encrytedWorkKey, byte[] keyTestValue )
			throws MPOSException {
		// An 8-byte key K becomes the 16-byte K||K; the check below therefore accepts only 8- or
		// 16-byte input.
		if ( encrytedWorkKey.length == 8 ) {
			encrytedWorkKey = ByteUtil.append( encrytedWorkKey, encrytedWorkKey );// 转为16字节
		}
		if ( encrytedWorkKey.length != 16 ) { // 如果加密后的工作密钥不是16字节长度
			throw new MPOSException( 2, (byte) 0x04 );// 密钥为格式错误
		}

		byte[] origWorkKey = null;
		byte[] checkValue = null;
		// Sixteen zero bytes are encrypted under the decrypted work key to form the check value,
		// and its first four bytes must match keyTestValue. keyTestValue therefore needs at least
		// 4 bytes, or the array access throws.
		byte[] orig = ByteUtil.create( 16, (byte) 0 );

		if ( 1 == masterKeyIndex ) {
			origWorkKey = DecryptUtil.TDES_DOUBLE( encrytedWorkKey, this.getTMK1() );// 解密原始密钥
			checkValue = EncryptUtil.TDES_DOUBLE( orig, origWorkKey );// 密钥校验值
			// A check-value mismatch raises 0x03, distinct from the 0x04 format errors. Because
			// this runs before the work index is tested, a bad index paired with a bad key reports
			// 0x03.
			if ( checkValue[0] != keyTestValue[0] || checkValue[1] != keyTestValue[1]
					|| checkValue[2] != keyTestValue[2] || checkValue[3] != keyTestValue[3] ) {
				throw new MPOSException( 2, (byte) 0x03 );// 密钥错误
			}
			// The work index is validated only after decryption and the check, so an index outside
			// 1..3 still throws 0x04 without storing anything.
			if ( 1 == workKeyIndex ) {
				this.setWK11( origWorkKey );
			} else if ( 2 == workKeyIndex ) {
				this.setWK12( origWorkKey );
			} else if ( 3 == workKeyIndex ) {
				this.setWK13( origWorkKey );
			} else { // 工作密钥索引不是 1 2 3 则抛出异常
				throw new MPOSException( 2, (byte) 0x04 );// 密钥错误
			}
		} else if ( 2 == masterKeyIndex ) {
			// This is the same decrypt-and-verify sequence, but it uses master key 2 and the
			// second group of work-key slots.
			origWorkKey = DecryptUtil.TDES_DOUBLE( encrytedWorkKey, this.getTMK2() );// 解密原始密钥
			checkValue = EncryptUtil.TDES_DOUBLE( orig, origWorkKey );// 密钥校验值
			if ( checkValue[0] != keyTestValue[0] || checkValue[1] != keyTestValue[1]
					|| checkValue[2] != keyTestValue[2] || checkValue[3] != keyTestValue[3] ) {
				throw new MPOSException( 2, (byte) 0x03 );// 密钥错误
			}
			String keystr = HexUtil.toString( origWorkKey );
			byte[] keydata = keystr.getBytes();
			if ( 1 == workKeyIndex ) {
				this.setWK21( origWorkKey );
			} else if ( 2 == workKeyIndex ) {
				this.setWK22( origWorkKey );
			} else if ( 3 == workKeyIndex ) {
				this.setWK23( origWorkKey );
			} else { // 工作密钥索引不是 1 2 3 则抛出异常
				throw new MPOSException( 2, (byte) 0x04 );// 密钥错误
			}
		} else { // 主密钥索引不是 1 2 则抛出异常
			throw new MPOSException( 2, (byte) 0x04 );// 密钥错误
		}
	}

	/**
	 * 根据主密钥索引, 工作密钥索引获取 工作密钥
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param workKeyIndex
	 *            工作密钥索引
	 * @return 工作密钥
	 */
	public byte[] getWK( int masterKeyIndex, int workKeyIndex ) throws MPOSException {
		// Maps master 1..2 and work 1..3 onto the six slots, for example (2, 3) to getWK23 at
		// offset 226; any other pair throws (2, 0x04).
		if ( 1 == masterKeyIndex ) {
			if ( 1 == workKeyIndex ) {
				return this.getWK11();
			} else if ( 2 == workKeyIndex ) {
				return this.getWK12();
			} else if ( 3 == workKeyIndex ) {
				return this.getWK13();
			} else { // 工作密钥索引为 1 2 3 之外的数，则抛出异常
				throw new MPOSException( 2, (byte) 0x04 ); // 密钥格式错误
			}
		} else if ( 2 == masterKeyIndex ) { // 主密钥索引为 2
			if ( 1 == workKeyIndex ) {
				return this.getWK21();
			} else if ( 2 == workKeyIndex ) {
				return this.getWK22();
			} else if ( 3 == workKeyIndex ) {
				return this.getWK23();
			} else { // 工作密钥索引为 1 2 3 之外的数，则抛出异常
				throw new MPOSException( 2, (byte) 0x04 );// 密钥格式错误
			}
		} else { // 主密钥索引为 1 2 以外的数，则抛出异常
			throw new MPOSException( 2, (byte) 0x04 );// 密钥格式错误
		}
	}

	/**
	 * 根据主密钥索引, 工作密钥索引 及 待计算MAC的数据 产生 mac
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param workKeyIndex
	 *            工作密钥索引
	 * @param data
	 *            用于产生MAC的数据
	 * @return MAC
	 */
	public byte[] getMac( int masterKeyIndex, int workKeyIndex, byte[] data ) throws MPOSException {

		// The work-key lookup runs first, so invalid indices throw before any MAC is computed.
		byte[] mac = EncryptUtil.MAC_ECB( data, this.getWK( masterKeyIndex, workKeyIndex ) );

		return mac;
	}

	/**
	 * Uses the same lookup as getMac and differs only in calling EncryptUtil.MAC_UnionPay_ECB.
	 */
	public byte[] getUnionPayMac( int masterKeyIndex, int workKeyIndex, byte[] data ) throws MPOSException {

		byte[] mac = EncryptUtil.MAC_UnionPay_ECB( data, this.getWK( masterKeyIndex, workKeyIndex ) );

		return mac;
	}
}
