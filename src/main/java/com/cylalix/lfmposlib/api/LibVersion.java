/*
 * Exposes the library's release identifier as a compile-time string constant.
 */
package com.cylalix.lfmposlib.api;

/**
 * DESCRIPTION: 该类用于描述提供给上层使用的库的版本号的定义
 */
public class LibVersion { 
	public final static String LIB_VERSION = "V1.00.00.R5668";
}
