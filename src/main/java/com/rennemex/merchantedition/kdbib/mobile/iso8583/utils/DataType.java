/*
 * Enum with three constants, N, B and S, and no other members.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

public enum DataType {
	N,
	B,
	S
}
