/*
 * Models a command sent to the reader as four header bytes (CLA, INS, P1, P2), an optional data
 * body and a trailing Le byte. toBytes sizes and fills its buffer from the cached length that
 * setData keeps in step with the body, so the body should be changed only through setData.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.AbstractPacket;

public class BasicRequestPacket extends AbstractPacket {

	private final static String DEBUG_TAG = "BasicRequestPacket";	

	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte[] data;
	/**
	 * Byte count of data, zero when data is null. setData writes it and toBytes reads it.
	 */
	private int length;
	private byte le;
	
	public BasicRequestPacket(){
		
	}
	

	public BasicRequestPacket(byte cla,byte ins,byte p1 ,byte p2,byte[] data,byte le){
		setCla(cla);
		setIns(ins);
		setP1(p1);
		setP2(p2);
		setData(data);
		setLe(le);
	}

	
	public byte getCla() {
		return cla;
	}

	public void setCla(byte cla) {
		this.cla = cla;
	}

	public byte getIns() {
		return ins;
	}

	public void setIns(byte ins) {
		this.ins = ins;
	}

	public byte getP1() {
		return p1;
	}

	public void setP1(byte p1) {
		this.p1 = p1;
	}

	public byte getP2() {
		return p2;
	}

	public void setP2(byte p2) {
		this.p2 = p2;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		if(data!=null){
			length = data.length;
			this.data = data;
		}
		else{
			length = 0;
			this.data = null;
		}
		
	}

	public byte getLe() {
		return le;
	}

	public void setLe(byte le) {
		this.le = le;
	}

	@Override
	public byte[] toBytes() {
		// Example: a 3-byte body gives 10 bytes, CLA INS P1 P2 00 03 d0 d1 d2 Le. A null or empty
		// body gives 7 bytes with a 00 00 length.
		byte[] send_buf = new byte[4+3+length]; 	//CLA+INS+P1+P2 + 2(Len)+length(对象) +1(le)
		send_buf[0] = getCla();
		send_buf[1] = getIns();
		send_buf[2] = getP1();
		send_buf[3] = getP2();
		int idx = 4;
		if(length !=0){
			//长度
			send_buf[idx++] = (byte)((data.length>>8)&0xFF);	//高字节在前
			send_buf[idx++] = (byte)(data.length&0xFF);			//低字节在后
			System.arraycopy(data, 0, send_buf,idx, data.length);
			idx += data.length;
		}
		else{
			//长度
			send_buf[idx++] = 0;	//高字节在前
			send_buf[idx++] = 0;	//低字节在后
		}
		send_buf[idx] = le;
		return send_buf;
	}

	@Override
	public AbstractPacket fromBytes(byte[] data){
		return null;
	}

	
}
