package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

/**
 * package info returned by the server
 */
public class PackageResult {
	/**
	 * Filled field by field; all fields may be null.
	 */
	public String url;
	public String pageType;
	public String pageVer;
}
