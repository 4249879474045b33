/*
 * Lists the three encodings, BCD, ASCII and binary, that a field value can use.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

public enum EncodeType {
	BCD, ASCII, BINARY
}
