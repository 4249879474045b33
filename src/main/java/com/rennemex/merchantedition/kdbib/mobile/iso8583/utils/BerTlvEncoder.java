/*
 * Writes tag/value objects back into BER-TLV bytes, the layout the decoder reads. For each object,
 * the hex tag becomes bytes, then a short- or long-form length is written, then the value. All of
 * it goes into a 2048-byte scratch buffer that is trimmed at the end to the bytes used.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

/**
 * 根据tag/value pair集合生成tag-value格式字节数组
 * 
 *该工具类根据tag/value生成一个tag,length-value格式的字节数组
 * 它可以把一个或多个tag/value编码为一个tag-length-value
 * 
 */
public class BerTlvEncoder{
	
	public BerTlvEncoder() {
	}

	
	/**
	 * 根据一个或多个tag/value对生成tag-length-value格式的字节数组
	 * @param tlvObjs 待编码的tag/value集合
	 * @return tag-value数据格式的字节数组
	 */
	public byte[] encode(BerTlvObject[] tlvObjs) {
		// Output past 2048 bytes makes System.arraycopy throw IndexOutOfBoundsException.
		byte[] tlvValue = new byte[2048];
		int index = 0;
		BerTlvObject tlvObj;
		byte[] hexDigits;
		for (int i = 0; i < tlvObjs.length; i++) {
			tlvObj = tlvObjs[i];
			hexDigits = hexStringToByte(tlvObj.getTag());
			System.arraycopy(hexDigits, 0, tlvValue,index,hexDigits.length);
			index += hexDigits.length;
			
			byte[] valueByte = tlvObj.getByteValue();
			// Minimal big-endian length bytes: 200 gives "C8", one byte, while 300 gives "12C",
			// padded to the two bytes 01 2C.
			byte[] valueLenByte = hexStringToByte(Integer.toHexString(valueByte.length).toUpperCase());
			if(valueByte.length<128){//如果值长度的字节数为1
				System.arraycopy(valueLenByte, 0, tlvValue, index, valueLenByte.length);
				index+=valueLenByte.length;
			}else{//如果值长度的字节数大于1
				// Prefix is 0x80 ORed with the byte count, so a length of 300 is written 82 01 2C.
				byte[] lenValueIdLenByte = new byte[]{(byte) (0x80|valueLenByte.length)};
				System.arraycopy(lenValueIdLenByte, 0, tlvValue, index, 1);
				index+=1;
				System.arraycopy(valueLenByte, 0, tlvValue, index, valueLenByte.length);
				index += valueLenByte.length;
			}
			
			System.arraycopy(valueByte, 0, tlvValue, index, valueByte.length);
			index = index +valueByte.length;
		}
		
		byte[] data = new byte[index];
		System.arraycopy(tlvValue, 0, data, 0, index);
		return data;
		
	}
	
	private byte[] hexStringToByte(String hex) {
		  //如果长度为奇数，前面添"0"补成偶数
        if (hex.length() % 2 != 0) {  
            hex = "0" + hex;  
        }
        
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(chars[pos]) << 4 | toByte(chars[pos + 1]));
        }
		return result;
	}
	
	/**
	 * Only uppercase hex digits map to 0 to 15, so tags must be uppercase, as the decoder produces
	 * them.
	 */
	private byte toByte(char c) {
		String hexCHAR = "0123456789ABCDEF";
		return (byte) hexCHAR.indexOf(c);
	}

}
