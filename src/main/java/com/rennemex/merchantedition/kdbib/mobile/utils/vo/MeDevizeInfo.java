/*
 * Bundles a device's type and mode, which the constructor sets; name and id stay null until they
 * are assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

public class MeDevizeInfo {
	
	public String name;
	public String id;
	public MeDevizeType devizeType;
	public MeDevizeMode devizeMode;
	
	public MeDevizeInfo(MeDevizeType meDevizeType,MeDevizeMode meDevizeMode){
		this.devizeType = meDevizeType;
		this.devizeMode = meDevizeMode;
	}

}
