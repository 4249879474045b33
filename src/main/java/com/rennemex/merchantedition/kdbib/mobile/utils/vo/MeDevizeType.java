/*
 * Pairs each device type with an integer id, and getDevizeType maps an id back. Every constant has
 * a matching case, so getDevizeType(t.getValue()) returns t for each t, and a new constant needs a
 * new case.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

public enum MeDevizeType {

	NULL(99999),
	N38(87986),//南天
	M35(69838),//MPang35
	C821(70923), //中新IET
	ME30(52360),//中新IET
	M188(265431),//M188 TOKEN 状态
	TY(8374090),
	MF(8375000),
	IC(8374091),//IC卡
	Qpos (882352),
	LD18(8375001),
	DL(8376000);
	
	private final int id;
	
	MeDevizeType(int id){
		this.id = id;
	}
	
	public int getValue(){return id;}
	
	/**
	 * Returns the NULL constant only for 99999; any id not listed gives Java null instead, so
	 * callers must check for both.
	 */
	public static MeDevizeType getDevizeType(int id){
		switch (id) {
		case 87986:
			return N38;
		case 69838:
			return M35;
		case 70923:
			return C821;
		case 52360:
			return ME30;
		case 265431:
			return M188;
			case 8374090:
				return TY;
			case 8375000:
				return MF;
		case 8374091:
			return IC;
		case 99999:
			return NULL;
		case 882352: 
			return Qpos;
		case 8375001:
			return LD18;
		case 8376000:
			return DL;
		default:
				return null;
		}
	}
}
