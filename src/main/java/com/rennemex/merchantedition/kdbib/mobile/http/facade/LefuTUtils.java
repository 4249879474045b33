/*
 * Two static helpers: one reads an input stream into a byte array, and the other formats a numeric
 * string with two decimal places.
 */
package com.rennemex.merchantedition.kdbib.mobile.http.facade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LefuTUtils {

	public static byte[] streamToBytes(InputStream is) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
		}
		// Reached only when reading or closing the stream throws, so callers must handle a null
		// result.
		return null;
	}
	
	public static String formatAmount(String amount) {

		if (amount == null) {
			return "0.00";
		}
		// A non-numeric string makes parseDouble throw NumberFormatException; for example "12.5"
		// becomes "12.50".
		return String.format("%.2f", Double.parseDouble(amount));

	}
}
