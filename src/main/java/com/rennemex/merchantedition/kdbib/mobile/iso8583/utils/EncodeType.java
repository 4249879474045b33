package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

/**
 * BCD packs two digits per byte, e.g. six digits take three bytes.
 */
public enum EncodeType {
	/**0.5字节*/
	BCD,
	/**1字节*/
	ASCII,
	/**1字节*/
	BINARY
}
