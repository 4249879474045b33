package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 版本更新检测结果
 *
 */
public class AppUpdateResult {
	/**
	 * 不需要更新
	 */
	public static final int UPDATE_NONE = 0;
	/**
	 * 可选更新
	 */
	public static final int UPDATE_OPTIONAL = 1;
	/**
	 * 强制更新
	 */
	public static final int UPDATE_FORCE = 2;

	/**
	 * 是否有更新（0-没有 1-有可选更新 2-强制更新）
	 */
	public int updateType;
	/**
	 * 更新链接地址
	 */
	public String updateUrl;

}
