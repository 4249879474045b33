/*
 * Base for one printer line: subclasses fill the protected fields, and toByteArray writes them as
 * a command of fixed prefix, attribute codes, length and content. The nested enums map each data
 * type, alignment and font to the byte code that is written.
 */
package com.landicorp.mpos.reader.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class MPosPrintLine implements Serializable{

	private static final long serialVersionUID = 1L;
	protected DataType type;
	protected AlignPosition alignPos;
	protected Font font;
	protected byte page;
	protected byte[] content;
	
	protected MPosPrintLine(){}
	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(0x1b);
		bos.write(0x04);
		bos.write(page);
		bos.write(type.toByte());
		bos.write(alignPos.toByte());
		bos.write(font.toByte());
		// The length is two bytes, high byte first, so 300 content bytes give 0x01 then 0x2C.
		bos.write((byte)(content.length / 256));
		bos.write((byte)(content.length % 256));
		try {
			bos.write(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}
	public enum Font{
		NORMAL((byte)0),
		ZOME2X2((byte)1),
		ZOME3X3((byte)2),
		ZOME1X1((byte)0x11),
		ZOME1X2((byte)0x12),
		ZOME1X3((byte)0x13),
		ZOME2X1((byte)0x21),
		ZOME2X3((byte)0x23),
		ZOME3X1((byte)0x31),
		ZOME3X2((byte)0x32);
		
		private byte value;
		Font(byte value){this.value = value;}
		
		public byte toByte(){return value;}
		/**
		 * Changes the code of that constant for every later user in the process, since each enum
		 * constant is a single shared instance.
		 */
		public void setByte(byte value){this.value = value;}
	}
	
	public enum AlignPosition{
		MID((byte)0),
		LEFT((byte)1),
		RIGHT((byte)2);
		
		private byte value;
		AlignPosition(byte value){this.value = value;}
		
		public byte toByte(){return value;}
	}
	
	
	
	public enum DataType{
		TEXT((byte)0),
		QRCODE((byte)1),
		ELEC_SIGN_CACHE((byte)2);
		private byte value;
		DataType(byte value){this.value = value;}
		public byte toByte(){return value;}
	}
}
