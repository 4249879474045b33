/*
 * Serializable display entry for a message group, carrying title, time, an icon id and two
 * drawables for the unread and read states.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MsgGroupData implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * 标题
	 */
	public String title;
	
	/**
	 * 日期
	 */
	
	public String time;
	
	/**
	 * 图标的id
	 */
	public int iconId;
	
	/**
	 * 图标的Drawable
	 */
	public Drawable iconDrawable;
	
	/**
	 * 图标的read drawable 对应iconDrawable 显示的Drawable
	 */
	public Drawable iconReadDrawable;

	/**
	 * Plain int with no default assigned here, so it reads 0 until set.
	 */
	public int busType;


}
