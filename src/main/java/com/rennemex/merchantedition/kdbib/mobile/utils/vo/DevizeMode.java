/*
 * Pairs two device modes with integer ids; getDevizeMode maps an id back and returns null for any
 * other id.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

public enum DevizeMode {

	BLUETOOTH(61203),
	AUDIOJACK(63094);
	
	private final int id;
	
	DevizeMode(int id){
		this.id = id;
	}
	
	public int getValue(){return id;}
	
	public static DevizeMode getDevizeMode(int id){
		switch (id) {
		case 61203:
			return BLUETOOTH;
		case 63094:
			return AUDIOJACK;
		default:
			return null;
		}
	}
}
