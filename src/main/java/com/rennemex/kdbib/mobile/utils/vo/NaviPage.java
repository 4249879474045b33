package com.rennemex.kdbib.mobile.utils.vo;

/**
 * @功能描述:左侧目录id
 */
public enum NaviPage {
	/**
	 * Constants are kept in the order the left menu uses.
	 */
	MAIN // 收银台
	, SEARCH // 查询区
	, TOOL // 工具区
	, MERCHANT // 商户
}
