/*
 * Four navigation page constants; declaration order fixes each ordinal.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

/**
 * 导航页面集合
 * 
 */
public enum MeNaviPage {
	MAIN, SEARCH, TOOL, MERCHANT;
}
