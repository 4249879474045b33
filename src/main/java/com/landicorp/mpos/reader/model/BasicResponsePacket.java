/*
 * Models a reader response as a data body followed by two status bytes, SW1 and SW2, and converts
 * between that layout and a byte array in both directions.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.AbstractPacket;

public class BasicResponsePacket extends AbstractPacket {

	private final static String DEBUG_TAG = "BasicResponPacket";
	private byte[] data;
	private byte sw1;
	private byte sw2;
	
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte getSw1() {
		return sw1;
	}
	public void setSw1(byte sw1) {
		this.sw1 = sw1;
	}
	public byte getSw2() {
		return sw2;
	}
	public void setSw2(byte sw2) {
		this.sw2 = sw2;
	}
	@Override
	public byte[] toBytes() throws Exception {

		int dLen = 0;
		if(data !=null){
			dLen = data.length;
		}
		
		// A null body yields only the two status bytes.
		byte[] send_buf = new byte[dLen + 2]; 	//Data+sw1+sw2
		
		if(data != null){
			System.arraycopy(data, 0, send_buf,0, data.length);
		}

		int idx = dLen;
		System.arraycopy(new byte[]{sw1}, 0, send_buf,idx, 1);
		idx += 1;
		System.arraycopy(new byte[]{sw2}, 0, send_buf,idx, 1);
		return send_buf;
	}

	@Override
	public AbstractPacket fromBytes(byte[] data){
		// Splits from the end, so {0x01, 0x90, 0x00} gives SW1 0x90, SW2 0x00 and data {0x01}.
		// Input shorter than two bytes throws, and the packet itself is returned.
		setSw2(data[data.length-1]);
		setSw1(data[data.length-2]);
		byte[] dt = new byte[data.length-2];
		System.arraycopy(data, 0, dt, 0, dt.length);
		setData(dt);
		return BasicResponsePacket.this;
	}

	
}
