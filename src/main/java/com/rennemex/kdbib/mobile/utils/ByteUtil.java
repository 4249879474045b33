/*
 * Converts between byte arrays and uppercase hex strings, XORs byte arrays into fixed 8- or
 * 16-byte results, and expands packed BCD bytes into digit strings.
 */
package com.rennemex.kdbib.mobile.utils;

public class ByteUtil {

	public static byte[] hexStringToByte(String hex) {
		// An odd trailing character is ignored, e.g. "1A" gives one byte, (1 << 4) | 10 = 26.
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}
	
	/** 
	 * Convert byte[] to hex string.
	 * 这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。 
	 * @param src byte[] data 
	 * @return hex string 
	 */
	public static String bytesToHexString(byte[] src) { 
		StringBuffer stringBuilder = new StringBuffer(src.length);
	    for (int i = 0; i < src.length; i++) { 
	    	// Masking with 0xff avoids sign extension: byte -1 becomes 255, giving "ff", and a
	    	// single digit such as "a" is padded to "0A".
	    	String hv = Integer.toHexString(src[i] & 0xff);
	        if(hv.length() < 2){
	            stringBuilder.append(0);
	        }
	        //字母要变成大写
	        stringBuilder.append(hv.toUpperCase());
	    } 
	    return stringBuilder.toString();
	}
	
	public static byte[] getXorbyte(byte[] b1,byte[] b2){
		// The result is always 8 bytes, b2 must be at least as long as b1, and positions past b1's
		// length stay zero.
		byte[] b = new byte[8];  
		for(int i=0;i<b1.length;i++){
			b[i] = (byte)(b1[i]^b2[i]);
		}
		return b;
	}
	
	public static byte[] getXorbyte_16(byte[] b1,byte[] b2){
		byte[] b = new byte[16];  
		for(int i=0;i<b1.length;i++){
			b[i] = (byte)(b1[i]^b2[i]);
		}
		return b;
	}
	
	/** 
	 * BCD类型(主要用于压缩数字串) 
	 * @param arrB 需要转换的byte数组 
	 * @return  转换后的String 
	 */
	public static String bcd2String(byte[] arrB, boolean filterFirst) {  
	    StringBuffer sb = new StringBuffer(arrB.length*2);
	    for (int i = 0; i < arrB.length; i++) {  
    		// High nibble first, each appended as its decimal value, so 0x12 yields "12".
    		sb.append((byte) ((0xf0 & arrB[i]) >>> 4));
    		sb.append((byte) (0x0f & arrB[i])); 
	    }
	    if(filterFirst){
	    	// Drops the first digit, e.g. {0x01, 0x23} gives "0123" and then "123". An empty array
	    	// throws here.
	    	return sb.substring(1);
	    }
	    return sb.toString();   
	}  
	
	private static byte toByte(char c) {
		// Maps an uppercase hex digit to its position in the string, 0 to 15.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

}
