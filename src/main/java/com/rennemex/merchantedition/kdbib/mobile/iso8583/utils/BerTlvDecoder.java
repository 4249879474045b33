/*
 * Splits a BER-TLV byte array into tag/value objects. decode reads a tag with getTagSize and
 * bytesToHexString, asks getValuePosition where the value starts and how long it is, copies the
 * value, and jumps past it to the next entry. Input must hold whole entries, or a truncated one
 * ends in an index exception.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据tag-value结构数据解析成tag/value pair集合
 * 
 * 该工具类从tag-value结构数据中以字节流形成分析出一个或多个tag/value pair
 * 
 */
public class BerTlvDecoder {
	
	public BerTlvDecoder(){
	}
	
	/**
	 * 从tag-value结构数据中分析出一个或多个tag/value pair
	 * @param tlvData  tag-value结构数据
	 * @return tag/value pair的数组
	 */
	public BerTlvObject[] decode(byte[] tlvData) {
		List<BerTlvObject> list = new ArrayList<BerTlvObject>();
		String tag;
		byte[] value;
		int length = tlvData.length;
		// Empty input skips the loop and returns an empty array.
		for(int i=0; i<length; ){//分析一个或多个tag/value pair
			int tagSize= getTagSize(tlvData, i);
			tag = bytesToHexString(tlvData, i,tagSize);
			ValuePosition valuePosition = getValuePosition(tlvData, i+tagSize);
			value = new byte[valuePosition.getLength()];
			System.arraycopy(tlvData, valuePosition.getOffset(), value, 0, valuePosition.getLength());
			list.add(new BerTlvObject(tag, value));
			i =valuePosition.getOffset()+valuePosition.getLength();
		}
		return list.toArray(new BerTlvObject[0]); 
	}
	
	//获取value的偏移量及长度
	private ValuePosition getValuePosition(byte[] data, int offset){
		// Short form: a length byte of 0x06 means six value bytes right after it.
		if((data[offset] & 0x80)==0){//如果长度字段最高位为0，表示值部分长度为当前字节的值
			return new ValuePosition(offset+1, data[offset]);
		}else{//如果长度字段最高位为1，则后续字节表示长度，后续字节的个数为当前字节减0x80,各字节从高到低依次排列
			// Long form: the low seven bits count the big-endian length bytes that follow, so 81
			// C8 gives length 200 with the value at offset+2.
			int end = data[offset]&0x7F;
			int length = 0; 
			for(int i=1; i<=end; i++){
				length = (length<<8 | (data[offset+i]& 0xFF));
			}
			return new ValuePosition(offset+1+end, length);
		}
	}
	
	//返回tag的字节数
	private int getTagSize(byte[] data, int offset){
		// All five low bits set marks a longer tag, which is taken here as two bytes: 9F 02 gives
		// "9F02", while 5A gives "5A".
		if ((data[offset] & 0x1F) == 0x1F){
			return 2;
		}else{
			return 1;
		}
	}

	//把表示tag/value的字节转换为HEX格式的字符串
	private String bytesToHexString(byte[] data, int offset, int len){
		StringBuffer tag = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			String s = Integer.toHexString(data[offset+i] & 0xFF);
			if (s.length() < 2){
			    tag.append(0);
			}
			tag.append(s.toUpperCase());
		}
		return tag.toString();
	}
	
	/**
	 * 值及其长度在tag/value data的偏移量
	 *
	 */
	class ValuePosition{
		private int offset;
		private int length;
		
		public ValuePosition(int textOffSet,int textLength){
			this.offset = textOffSet;
			this.length = textLength;
		}
		
		public int getOffset(){
			return this.offset;
		}
		
		public int getLength(){
			return this.length;
		}
	}
}
