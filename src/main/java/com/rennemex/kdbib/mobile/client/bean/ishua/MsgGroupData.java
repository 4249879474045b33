/*
 * Serializable entry for a message group. It holds separate unread and read icons, an icon id, a
 * title, a time and a business type.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MsgGroupData implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public Drawable iconDrawable;
	public Drawable iconReadDrawable;
	public int iconId;
	public String title;
	public String time;
	public int busType;
}
