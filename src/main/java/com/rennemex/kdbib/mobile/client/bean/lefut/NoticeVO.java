/*
 * Holds one announcement's id, title, valid start and end times and display order, all as strings.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class NoticeVO{
	/**
	 * 公告Id
	 */
	public String bulletinId;
	
	/**
	 * 公告标题
	 */
	public String title;
	
	/**
	 * 有效开始时间
	 */
	public String effTime;
	
	/**
	 * 有效结束时间
	 */
	public String extTime;
	
	/**
	 * 显示序号
	 */
	public String showSeq;
	


}
