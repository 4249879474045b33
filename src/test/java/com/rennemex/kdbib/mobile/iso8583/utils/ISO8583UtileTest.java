package com.rennemex.kdbib.mobile.iso8583.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The update check's key: a UUID with its hyphens converts, a hyphen counting as the digit 0. */
public class ISO8583UtileTest {

	@Test
	public void anyTextConvertsANonHexCharacterAsZero() {
		String key = "123e4567-e89b-12d3-a456-426614174000";
		// With every hyphen replaced by 0 the XOR must come out the same, so a hyphen counts as 0.
		assertEquals(ISO8583Utile.getXorString(ISO8583Utile.hexStringToByte(key.replace('-', '0'))),
				ISO8583Utile.getXorString(ISO8583Utile.hexStringToByte(key)));
		// "xA" gives the byte 0x0A, because x counts as the high digit 0.
		assertEquals("0A", ISO8583Utile.bytesToHexString(ISO8583Utile.hexStringToByte("xA")));
	}
}
