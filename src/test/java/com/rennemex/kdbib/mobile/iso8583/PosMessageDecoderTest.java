/*
 * Tests PosMessageDecoder and PosISO8583Common on messages packed by PosISO8583Common itself.
 * answer() packs a sale answer, and the given InteractWithPos supplies its MAC. Decoding with a
 * reader under the same key succeeds, while one under another key throws MacCheckException. The
 * other tests cut the packed bytes short or use field 5, which both Encoding and Decoding refuse
 * with POSISO8583Exception.
 */
package com.rennemex.kdbib.mobile.iso8583;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.POSISO8583Exception;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The unpacking of a POS answer and the ways it refuses one. */
// The transport needs no part of the app's Application (AppContext), so it is not started.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class PosMessageDecoderTest {

	/**
	 * The one MAC key shared by the packing reader and the checking reader, unless a test swaps
	 * the checker's.
	 */
	private static final byte[] MAK = ISO8583Utile.hexStringToByte("0123456789ABCDEF");

	/** A sale answer as the packer builds it, with a MAC by a reader holding the given key. */
	private static byte[] answer(InteractWithPos pos) throws Exception {
		PosISO8583Common c = new PosISO8583Common();
		c.putField(0, "0210");
		c.putField(2, "6222021234567890123");
		c.putField(4, "000000001234");
		c.putField(11, "000123");
		c.putField(37, "000000100001");
		c.putField(39, "00");
		c.putField(41, "10000001");
		c.putField(601, "22");
		c.putField(602, "000007");
		c.putField(603, "000");
		// With a null pos, as at the short-message test, the same fields are packed for the tests
		// that call Decoding directly.
		return c.Encoding(pos);
	}

	@Test
	public void macIsCheckedWithTheReadersKey() throws Exception {
		UnionPayBean bean = PosMessageDecoder.decoding(answer(new TestPos(MAK)), new TestPos(MAK));
		assertEquals("00", bean.responseCode);
		assertEquals("6222021234567890123", bean.getPan());
		assertEquals("000000001234", bean.getAmount());
		assertEquals("000007", bean.getBatchNo());

		byte[] otherKey = ISO8583Utile.hexStringToByte("FEDCBA9876543210");
		try {
			PosMessageDecoder.decoding(answer(new TestPos(MAK)), new TestPos(otherKey));
			fail("a MAC under another key was accepted");
		} catch (MacCheckException e) {
			// Error type 0 is what a MAC that does not match yields.
			assertEquals(0, e.errorType);
		}
	}

	@Test
	public void shortMessagesAreRefused() throws Exception {
		try {
			// A single byte cannot even hold the length header, so the message names it.
			PosMessageDecoder.decoding(new byte[] { 0 }, null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("length header"));
		}
		try {
			// Twelve zero bytes get past the length check but are refused as a bad answer.
			PosMessageDecoder.decoding(new byte[12], null);
			fail();
		} catch (POSISO8583Exception e) {
			assertEquals(POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD, e.getMessage());
		}
		byte[] whole = answer(null);
		// The body skips the first 13 bytes and drops the last 3: a 60-byte message gives a
		// 44-byte body whose last field ends early.
		byte[] body = new byte[whole.length - 13 - 3];
		System.arraycopy(whole, 13, body, 0, body.length);
		try {
			new PosISO8583Common().Decoding(body, body.length, new UnionPayBean());
			fail("a message cut inside its last field was unpacked");
		} catch (POSISO8583Exception e) {
			assertEquals(POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD, e.getMessage());
		}
	}

	@Test
	public void aCutAnswerIsRefused() throws Exception {
		byte[] whole = answer(new TestPos(MAK));
		// Dropping 3 bytes cuts into the MAC at the end of the answer.
		byte[] cut = new byte[whole.length - 3];
		System.arraycopy(whole, 0, cut, 0, cut.length);
		try {
			PosMessageDecoder.decoding(cut, new TestPos(MAK));
			fail("an answer cut inside its MAC was unpacked");
		} catch (POSISO8583Exception e) {
			assertEquals(POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD, e.getMessage());
		}
	}

	@Test
	public void unknownFieldsAreRefused() throws Exception {
		PosISO8583Common c = new PosISO8583Common();
		c.putField(0, "0210");
		// Field 5 is not among the fields the packer knows, so both directions refuse it by
		// number.
		c.putField(5, "000000001234");
		try {
			c.Encoding(null);
			fail("field 5 was packed");
		} catch (POSISO8583Exception e) {
			assertEquals("unknown field 5", e.getMessage());
		}
		// message type 0210, bitmap with field 5, then its data
		byte[] body = ISO8583Utile.hexStringToByte("0210" + "0800000000000000" + "000000001234");
		try {
			new PosISO8583Common().Decoding(body, body.length, new UnionPayBean());
			fail("field 5 was unpacked");
		} catch (POSISO8583Exception e) {
			assertEquals("unknown field 5", e.getMessage());
		}
	}
}
