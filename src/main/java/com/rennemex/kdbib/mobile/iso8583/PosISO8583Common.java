/*
 * Turns field values into a framed POS request and a received body back into a UnionPayBean.
 * Callers store values with putField, keyed by field number, in this instance's map. Encoding then
 * keeps fields 1 to 64, joins the sub-fields into their parent and sets the bitmap. It packs each
 * field by the static FORMATS table, appends the MAC if asked, and frames the result with a
 * length, the TPDU and the header. Decoding walks the received bitmap with the same tables and
 * hands each value, and each sub-field cut by SUBFIELDS, to the bean's setter that FieldMapping
 * names.
 */
package com.rennemex.kdbib.mobile.iso8583;

import com.rennemex.kdbib.mobile.iso8583.utils.EncodeType;
import com.rennemex.kdbib.mobile.iso8583.utils.FieldMapping;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.POSISO8583Exception;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs and unpacks the body of a POS ISO 8583 message: message type (BCD), primary bitmap and
 * the fields 2 to 64. Numbers are BCD (fixed ones right-aligned, variable ones left-aligned),
 * text is ASCII, binary fields are given as hex; variable lengths are BCD (LL one byte, LLL two).
 * The sub-fields of 57, 60, 61 and 63 (571.., 601.., 611.., 631..) are joined into their field.
 * Encoding puts the TPDU and the message header in front; with a MAC source it sets field 64 to
 * the MAC of the body (from the message type on) that the POS computes.
 */
public class PosISO8583Common {

	/**
	 * Used for the ASCII fields in both directions and for the bytes of the MAC.
	 */
	private static final Charset TEXT = Charset.forName("UTF-8");
	/** TPDU and message header in front of each request */
	private static final byte[] TPDU = { 0x60, 0x00, 0x03, 0x00, 0x00 };
	/**
	 * Written as they stand after the two length bytes and the TPDU; Encoding counts both in that
	 * length.
	 */
	private static final byte[] HEADER = { 0x60, 0x31, 0x00, 0x31, 0x00, 0x00 };

	/** field: encoding, length (the maximum for a variable one), length digits (0 fixed, 2, 3) */
	private static final Map<Integer, int[]> FORMATS = new HashMap<Integer, int[]>();
	/**
	 * Ordinals of EncodeType, compared with fmt[0] everywhere, so the table and the checks stay in
	 * step whatever the enum order.
	 */
	private static final int BCD = EncodeType.BCD.ordinal(), ASC = EncodeType.ASCII.ordinal(),
			BIN = EncodeType.BINARY.ordinal();
	/** composite field: its sub-fields and their lengths (0: the rest) */
	private static final Map<Integer, int[][]> SUBFIELDS = new HashMap<Integer, int[][]>();

	/**
	 * The array is read as fmt[0] for the encoding, fmt[1] for the length and fmt[2] for the
	 * length digits.
	 */
	private static void def(int field, int enc, int len, int lenDigits) {
		FORMATS.put(field, new int[] { enc, len, lenDigits });
	}

	static {
		// Example: a 16-digit field 2 packs as one length byte holding 16 in BCD, then 8 digit
		// bytes.
		def(2, BCD, 19, 2);
		def(3, BCD, 6, 0);
		def(4, BCD, 12, 0);
		def(7, BCD, 10, 0);
		def(11, BCD, 6, 0);
		def(12, BCD, 6, 0);
		def(13, BCD, 4, 0);
		def(14, BCD, 4, 0);
		def(15, BCD, 4, 0);
		def(18, BCD, 4, 0);
		def(22, BCD, 3, 0);
		def(23, BCD, 3, 0);
		def(25, BCD, 2, 0);
		def(26, BCD, 2, 0);
		def(32, BCD, 11, 2);
		def(33, BCD, 11, 2);
		def(35, BCD, 37, 2);
		def(36, BCD, 104, 3);
		def(37, ASC, 12, 0);
		def(38, ASC, 6, 0);
		def(39, ASC, 2, 0);
		def(41, ASC, 8, 0);
		def(42, ASC, 15, 0);
		def(43, ASC, 40, 0);
		def(44, ASC, 25, 2);
		def(48, BCD, 322, 3);
		def(49, ASC, 3, 0);
		def(51, BIN, 999, 3);
		def(52, BIN, 8, 0);
		def(53, BCD, 16, 0);
		def(54, ASC, 40, 3);
		def(55, BIN, 999, 3);
		def(57, ASC, 999, 3);
		def(59, ASC, 999, 3);
		// Field 60 holds at most 17 digits; its sub-fields 601 to 605 add up to 13.
		def(60, BCD, 17, 3);
		def(61, BCD, 29, 3);
		def(62, BIN, 9999, 3);
		def(63, ASC, 163, 3);
		def(64, ASC, 8, 0);
		// A width of 0 takes the rest of the field. For example, BaseTrans sets 601 to "22", 602
		// to the batch, and 603 to 605 only for a card that is not magnetic. A magnetic card
		// therefore gives an 8-digit field 60; any other card gives 13 digits, each part
		// left-padded with zeros.
		SUBFIELDS.put(57, new int[][] { { 571, 1 }, { 572, 8 }, { 573, 0 } });
		SUBFIELDS.put(60, new int[][] { { 601, 2 }, { 602, 6 }, { 603, 3 }, { 604, 1 }, { 605, 1 } });
		SUBFIELDS.put(61, new int[][] { { 611, 6 }, { 612, 6 }, { 613, 4 } });
		SUBFIELDS.put(63, new int[][] { { 631, 3 }, { 632, 0 } });
	}

	/**
	 * A TreeMap, so the fields are written in ascending order, as the bitmap needs. Sub-field keys
	 * such as 601 stay in this map until Encoding joins them.
	 */
	private final Map<Integer, String> fields = new TreeMap<Integer, String>();

	/** Field 0 is the message type; three-digit numbers are sub-fields. */
	public void putField(int field, String value) {
		fields.put(field, value);
	}

	/**
	 * Raises POSISO8583Exception without a field 0; interact may be null for a message without a
	 * MAC.
	 */
	public byte[] Encoding(InteractWithPos interact) throws POSISO8583Exception {
		String mti = fields.get(0);
		if (mti == null) {
			throw new POSISO8583Exception("no message type");
		}
		// Only numbers 1 to 64 pass, so field 0 and the three-digit sub-fields never reach the
		// bitmap. Field 1 has no format, so storing it makes the bitmap loop fail.
		Map<Integer, String> values = new TreeMap<Integer, String>();
		for (Map.Entry<Integer, String> e : fields.entrySet()) {
			if (e.getKey() > 0 && e.getKey() <= 64) {
				values.put(e.getKey(), e.getValue());
			}
		}
		// A joined value replaces any whole value put directly for 57, 60, 61 or 63.
		for (Map.Entry<Integer, int[][]> c : SUBFIELDS.entrySet()) {
			String joined = joinSubfields(c.getKey(), c.getValue());
			if (joined != null) {
				values.put(c.getKey(), joined);
			}
		}
		// A placeholder, so that bit 64 is in the bitmap before the MAC exists; the packing loop
		// below skips it.
		if (interact != null) {
			values.put(64, "");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The four-digit message type becomes two BCD bytes.
		body.write(ISO8583Utile.string2Bcd(mti), 0, 2);
		byte[] bitmap = new byte[8];
		for (int f : values.keySet()) {
			if (!FORMATS.containsKey(f)) {
				throw new POSISO8583Exception("unknown field " + f);
			}
			// Field f sets bit (f-1)%8 from the top of byte (f-1)/8. For example, field 39 sets
			// 0x02 in byte 4.
			bitmap[(f - 1) / 8] |= (byte) (0x80 >> ((f - 1) % 8));
		}
		body.write(bitmap, 0, 8);
		for (Map.Entry<Integer, String> e : values.entrySet()) {
			if (e.getKey() != 64) {
				byte[] b = packField(e.getKey(), e.getValue());
				body.write(b, 0, b.length);
			}
		}
		if (interact != null) {
			// The POS is given the XOR digest of everything written so far (type, bitmap, fields),
			// not the TPDU or header. Only the first 8 characters of its answer are sent.
			String mac = interact.generateMacWithPos(ISO8583Utile.getXorString(body.toByteArray()));
			if (mac == null || mac.length() < 8) {
				throw new POSISO8583Exception("no MAC from the POS");
			}
			body.write(mac.getBytes(TEXT), 0, 8);
		}
		// The length leaves out its own two bytes and is written high byte first. For example, a
		// 100-byte body gives 111, sent as 0x00 0x6F.
		int len = TPDU.length + HEADER.length + body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(len >> 8);
		out.write(len);
		out.write(TPDU, 0, TPDU.length);
		out.write(HEADER, 0, HEADER.length);
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	/**
	 * Unpacks a body (message type, bitmap, fields) into the bean through FieldMapping's setters.
	 * Raises POSISO8583Exception when the data ends inside a field or a field has no definition.
	 */
	public UnionPayBean Decoding(byte[] data, int length, UnionPayBean bean) throws POSISO8583Exception {
		// Less than the 2 type bytes and the 8 bitmap bytes.
		if (length < 10) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD);
		}
		set(bean, 1, ISO8583Utile.bcd2String(new byte[] { data[0], data[1] }, false));
		// The top bit marks a secondary bitmap, which this reader cannot follow.
		if ((data[2] & 0x80) != 0) {
			throw new POSISO8583Exception("unknown field 1 (secondary bitmap)");
		}
		// Fields start after the 2 type bytes and the 8 bitmap bytes.
		int pos = 10;
		for (int f = 2; f <= 64; f++) {
			if ((data[2 + (f - 1) / 8] & (0x80 >> ((f - 1) % 8))) == 0) {
				continue;
			}
			int[] fmt = FORMATS.get(f);
			if (fmt == null) {
				throw new POSISO8583Exception("unknown field " + f);
			}
			int units = fmt[1];
			if (fmt[2] > 0) {
				// LL is one BCD byte and LLL two. The length counts digits for BCD fields and
				// bytes for the others.
				byte[] lb = new byte[fmt[2] == 2 ? 1 : 2];
				need(pos + lb.length, length);
				System.arraycopy(data, pos, lb, 0, lb.length);
				units = Integer.parseInt(ISO8583Utile.bcd2String(lb, false));
				pos += lb.length;
			}
			// BCD packs two digits a byte, so 19 digits take 10 bytes.
			int n = fmt[0] == BCD ? (units + 1) / 2 : units;
			need(pos + n, length);
			byte[] raw = new byte[n];
			System.arraycopy(data, pos, raw, 0, n);
			pos += n;
			String value;
			if (fmt[0] == ASC) {
				value = new String(raw, TEXT);
			} else if (fmt[0] == BIN) {
				value = ISO8583Utile.bytesToHexString(raw);
			} else {
				String digits = ISO8583Utile.bcd2String(raw, false);
				// Variable BCD is left-aligned and fixed BCD right-aligned. For example, 19 digits
				// of field 2 read as 20, and the first 19 are kept; field 22 reads 4 digits, and
				// the last 3 are kept.
				value = fmt[2] > 0 ? digits.substring(0, units) : digits.substring(digits.length() - units);
			}
			set(bean, f, value);
			// A short value fills only the sub-fields it reaches. For example, an 8-digit field 60
			// "22000123" sets 601 to "22" and 602 to "000123", then stops.
			int[][] subs = SUBFIELDS.get(f);
			if (subs != null) {
				int at = 0;
				for (int[] s : subs) {
					if (at >= value.length()) {
						break;
					}
					int end = s[1] == 0 ? value.length() : Math.min(value.length(), at + s[1]);
					set(bean, s[0], value.substring(at, end));
					at = end;
				}
			}
		}
		return bean;
	}

	/**
	 * Running past the data is reported with the same error as a body that is too short.
	 */
	private static void need(int end, int length) throws POSISO8583Exception {
		if (end > length) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD);
		}
	}

	/**
	 * A field without a setter name in FieldMapping is read and dropped. The setter is looked up
	 * by name with one String parameter on the bean's runtime class, and any failure of that
	 * lookup or call becomes POSISO8583Exception.
	 */
	private static void set(UnionPayBean bean, int field, String value) throws POSISO8583Exception {
		String name = FieldMapping.fieldSetMap.get(field);
		if (name == null) {
			return;
		}
		try {
			Method m = bean.getClass().getMethod(name, String.class);
			m.invoke(bean, value);
		} catch (Exception e) {
			throw new POSISO8583Exception("field " + field + ": " + e);
		}
	}

	/** The sub-fields in order, up to the last one given; a missing one in between is filled. */
	private String joinSubfields(int field, int[][] subs) {
		// Index of the last sub-field that was given; the ones after it are left out, and gaps
		// before it are padded.
		int last = -1;
		for (int i = 0; i < subs.length; i++) {
			if (fields.containsKey(subs[i][0])) {
				last = i;
			}
		}
		if (last < 0) {
			return null;
		}
		int enc = FORMATS.get(field)[0];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			String v = fields.get(subs[i][0]);
			int len = subs[i][1];
			if (v == null) {
				v = "";
			}
			// A width-0 part goes in as it is. Others are padded (zeros on the left for BCD,
			// spaces on the right otherwise) and then cut to their width.
			if (len > 0) {
				while (v.length() < len) {
					v = enc == BCD ? "0" + v : v + " ";
				}
				v = v.substring(0, len);
			}
			sb.append(v);
		}
		return sb.toString();
	}

	private static byte[] packField(int field, String value) throws POSISO8583Exception {
		int[] fmt = FORMATS.get(field);
		byte[] data;
		int units;
		if (fmt[0] == BCD) {
			// A '=' in a track is packed as the digit D.
			String digits = value.replace('=', 'D');
			units = digits.length();
			// A fixed BCD field is zero-filled on the left to its width.
			if (fmt[2] == 0) {
				digits = ISO8583Utile.StringFillLeftZero(digits, fmt[1]);
				units = fmt[1];
			} else if (digits.length() % 2 != 0) {
				digits = digits + "0";
			}
			data = ISO8583Utile.string2Bcd(digits);
		} else if (fmt[0] == BIN) {
			// Binary fields arrive as hex; their length counts bytes.
			data = ISO8583Utile.hexStringToByte(value);
			units = data.length;
		} else {
			data = value.getBytes(TEXT);
			// Fixed ASCII is padded with spaces or cut to its width.
			if (fmt[2] == 0) {
				byte[] fixed = new byte[fmt[1]];
				java.util.Arrays.fill(fixed, (byte) ' ');
				System.arraycopy(data, 0, fixed, 0, Math.min(data.length, fixed.length));
				data = fixed;
			}
			units = data.length;
		}
		// Beyond the maximum always fails. A fixed binary field must match exactly, so field 52
		// needs 16 hex digits.
		if (units > fmt[1] || (fmt[2] == 0 && fmt[0] != ASC && units != fmt[1])) {
			throw new POSISO8583Exception("field " + field + " too long: " + value);
		}
		if (fmt[2] == 0) {
			return data;
		}
		// LL is written as 2 digits in one byte and LLL as 4 digits in two. For example, 150 bytes
		// of field 55 give 0x01 0x50.
		String len = ISO8583Utile.StringFillLeftZero(String.valueOf(units), fmt[2] == 2 ? 2 : 4);
		byte[] lb = ISO8583Utile.string2Bcd(len);
		byte[] out = new byte[lb.length + data.length];
		System.arraycopy(lb, 0, out, 0, lb.length);
		System.arraycopy(data, 0, out, lb.length, data.length);
		return out;
	}
}
