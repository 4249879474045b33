/*
 * Holds one home-screen top panel: its sequence number, a businessType int that is not checked
 * against the INITIAL to CHANGE_DEVICE constants (1 to 5), and left and right drawable ids, which
 * the constructor starts at 0.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

/**
 * 首页面板类型
 */
public class TitleItemInfo {
	
	public static final int INITIAL = 1;
	public static final int BIND_DEVICE = 2;
	public static final int RAISE_LIMIT = 3;
	public static final int FUNC_TEST = 4;
	public static final int CHANGE_DEVICE = 5;
	
	// 主页上的top面板编号
	public int sequence;
	public int businessType;
	public int drawableLeftId;
	public int drawableRightId;
	
	/**
	 * 界面上的按钮面板信息负责类
	 */
	public TitleItemInfo(int sequence, int businessType) {
		this.sequence = sequence;
		this.businessType = businessType;
		
		this.drawableLeftId = 0;
		this.drawableRightId = 0;
	}
}
