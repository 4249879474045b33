/*
 * Enumerates the three data-type letters N, B and S that classify field content.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

/**
 * 数字、二进制、字符
 */
public enum DataType {
	N, B, S
}
