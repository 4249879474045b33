/*
 * Describes one home screen function block with its id, type, order, title, icon and content
 * links, and a local icon resource id.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 
 * 
 * 首页功能块VO
 * 
 */

public class MerchantFuncVO implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 功能id
	 */
	public String funcId;
	/**
	 * 功能类型
	 */
	public String funcType;
	/**
	 * 序号
	 */
	public String sortNo;
	/**
	 * 功能标题
	 */
	public String title;
	/**
	 * icon的图片链接地址
	 */
	public String iconUrl;
	/**
	 * 跳转的h5内容链接地址
	 */
	public String contentUrl;
	/**
	 * 本地存储的图片
	 */
	public int iconId;
	
	/**
	 * Being transient, the Drawable is skipped by Java serialization and comes back null after
	 * deserializing.
	 */
	public transient Drawable iconDrawable;
	
	public int busType;
}
