/*
 * One notice: id, title, two time values and a display sequence, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 *公告实体类
 */
public class NoticeVO {
	
	public String bulletinId;
	public String title;
	public String effTime;
	public String extTime;
	public String showSeq;
	
}
