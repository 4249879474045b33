/*
 * Checks TlvTools.builderTlvMap on three tag-length-value items and on data shorter than its
 * declared length.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

/** Reading field 55 style TLV data, and refusing data that ends inside a tag. */
public class TlvToolsTest {

	@Test
	public void tagsAreReadAndCutDataIsRefused() {
		// 9F26 with length 08 takes the next 16 hex digits, 95 takes 5 bytes and 5F34 takes 1.
		Map<String, TlvModel> map = TlvTools.builderTlvMap("9F2608A1B2C3D4E5F60718" + "95050000000000" + "5F340101");
		assertEquals("A1B2C3D4E5F60718", map.get("9F26").getValue());
		assertEquals("0000000000", map.get("95").getValue());
		assertEquals("01", map.get("5F34").getValue());
		try {
			// The length says 8 bytes but only 3 follow, so an IllegalArgumentException is
			// expected.
			TlvTools.builderTlvMap("9F2608A1B2C3");
			fail("a value longer than the data was read");
		} catch (IllegalArgumentException expected) {
		}
	}
}
