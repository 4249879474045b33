/*
 * Plain holder for a page package's type, version and URL, all public strings.
 */
package com.rennemex.kdbib.mobile.utils.vo;

/**
 * @功能描述: 页面包信息
 */
public class PackageResult {
	public String pageType;
	public String pageVer;
	public String url;
}
