/*
 * Gives each device mode the same integer id that DevizeMode uses. getDevizeMode maps an id back
 * to a mode and returns null for any unlisted id.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

/**
*设备模式
*/
public enum MeDevizeMode {

	BLUETOOTH(61203),
	AUDIOJACK(63094);
	
	private final int id;
	
	MeDevizeMode(int id){
		this.id = id;
	}
	
	public int getValue(){return id;}
	
	public static MeDevizeMode getDevizeMode(int id){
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
