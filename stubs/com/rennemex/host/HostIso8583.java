/*
 * Stand-in for the payment host (part of PayHost): the ISO 8583 side. It unpacks the POS message
 * that the app carries in field 4 of a phone message, acts on it (sign-in with working keys, IC key
 * and parameter download, purchase, balance, void, signature, settlement) against PayHost's
 * store, and packs the answer with a MAC under the terminal's MAC key.
 *
 * Keys are single DES (8 bytes). The master key (TMK) is handed out by the parameter update in
 * clear hex plus its check value; the sign-in answer's field 62 holds, in hex, the PIN key and the
 * MAC key each encrypted under the TMK (DES ECB) and each followed by its 4-byte check value (the
 * first 4 bytes of the key's encryption of 8 zero bytes). MAC (field 64): the 8-byte blocks of the
 * message from the message type to the end of the last field before 64 (last block 0x00-padded)
 * are XORed; of the 16 upper-case hex digits of the result, the first 8 (as ASCII) are encrypted
 * with the MAC key, XORed with the last 8 and encrypted again; the MAC is the first 8 upper-case
 * hex digits of that, sent as 8 ASCII bytes.
 */
package com.rennemex.host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class HostIso8583 {

	private static final Charset ASCII = Charset.forName("UTF-8");
	private static final int N = 0, A = 1, B = 2;
	/** field: type, length (maximum for a variable one), length digits (0 fixed, 2, 3) */
	private static final Map<Integer, int[]> FMT = new HashMap<Integer, int[]>();

	private static void f(int no, int type, int len, int var) {
		FMT.put(no, new int[] { type, len, var });
	}

	static {
		f(2, N, 19, 2); f(3, N, 6, 0); f(4, N, 12, 0); f(7, N, 10, 0); f(11, N, 6, 0); f(12, N, 6, 0);
		f(13, N, 4, 0); f(14, N, 4, 0); f(15, N, 4, 0); f(18, N, 4, 0); f(22, N, 3, 0); f(23, N, 3, 0);
		f(25, N, 2, 0); f(26, N, 2, 0); f(32, N, 11, 2); f(33, N, 11, 2); f(35, N, 37, 2); f(36, N, 104, 3);
		f(37, A, 12, 0); f(38, A, 6, 0); f(39, A, 2, 0); f(41, A, 8, 0); f(42, A, 15, 0); f(43, A, 40, 0);
		f(44, A, 25, 2); f(48, N, 322, 3); f(49, A, 3, 0); f(51, B, 999, 3); f(52, B, 8, 0); f(53, N, 16, 0);
		f(54, A, 40, 3); f(55, B, 999, 3); f(57, A, 999, 3); f(59, A, 999, 3); f(60, N, 17, 3);
		f(61, N, 29, 3); f(62, B, 9999, 3); f(63, A, 163, 3); f(64, A, 8, 0);
	}

	private final PayHost host;

	HostIso8583(PayHost host) {
		this.host = host;
	}

	/**
	 * The answer to one POS message (length, TPDU, header, body); customerNo, when given, is the
	 * logged-in merchant, who must own the terminal.
	 */
	byte[] handle(byte[] msg, String customerNo) throws Exception {
		if (msg.length < 23) {
			throw new IllegalArgumentException("8583 message too short");
		}
		byte[] body = new byte[msg.length - 13];
		System.arraycopy(msg, 13, body, 0, body.length);
		Map<Integer, String> req = unpack(body);
		String mti = req.get(0);
		Map<Integer, String> res = new TreeMap<Integer, String>();
		res.put(0, mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3));
		for (int echo : new int[] { 2, 3, 4, 11, 25, 41, 42, 49, 60 }) {
			if (req.containsKey(echo)) {
				res.put(echo, req.get(echo));
			}
		}
		Date now = new Date();
		res.put(12, new SimpleDateFormat("HHmmss").format(now));
		res.put(13, new SimpleDateFormat("MMdd").format(now));
		boolean mac = req.containsKey(64);
		PayHost.Terminal t = host.terminalById(req.get(41));
		String code;
		if (t == null) {
			code = "97"; // terminal not known: the master key has to be loaded first
			mac = false;
		} else if (customerNo != null && !customerNo.equals(t.customerNo)) {
			code = "03"; // not this merchant's terminal
			mac = false;
		} else if (mac && (t.mak == null || !req.get(64).equals(mac(t.mak, body, body.length - 8)))) {
			code = "A0";
			mac = false;
		} else {
			code = act(t, mti, req, res);
		}
		res.put(39, code);
		byte[] out = pack(res, mac ? t.mak : null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 11 + out.length;
		bos.write(len >> 8);
		bos.write(len);
		bos.write(new byte[] { 0x60, 0x00, 0x00, 0x00, 0x03, 0x60, 0x31, 0x00, 0x31, 0x00, 0x00 });
		bos.write(out);
		return bos.toByteArray();
	}

	private String act(PayHost.Terminal t, String mti, Map<Integer, String> req, Map<Integer, String> res)
			throws Exception {
		String f60 = req.containsKey(60) ? req.get(60) : "";
		String netCode = f60.length() >= 11 ? f60.substring(8, 11) : "";
		if (mti.startsWith("08")) {
			if ("001".equals(netCode) || "003".equals(netCode)) {
				return signIn(t, res);
			}
			if (netCode.startsWith("37") || netCode.startsWith("38")) {
				return icDownload(netCode, req.get(62), res);
			}
			return signature(t, req);
		}
		if (mti.startsWith("05")) {
			return t.signedIn ? "00" : "A7";
		}
		if (!t.signedIn) {
			return "A7";
		}
		String pc = req.containsKey(3) ? req.get(3) : "000000";
		String pan = pan(req);
		if (pan == null) {
			return "14";
		}
		long amount = req.containsKey(4) ? Long.parseLong(req.get(4)) : 0;
		synchronized (host) {
			if (pc.startsWith("31")) {
				res.put(54, "1002156C" + String.format("%012d", host.balance(pan)));
				return "00";
			}
			if (pc.startsWith("20")) {
				PayHost.Order o = host.orderByRrn(t, req.get(37));
				if (o == null) {
					return "25";
				}
				if (!"1".equals(o.status)) {
					return "12";
				}
				if (o.amount != amount) {
					return "64";
				}
				o.status = "3";
				host.credit(o.pan, amount);
				res.put(37, o.rrn);
				res.put(38, o.authCode);
				return "00";
			}
			if (amount <= 0) {
				return "13";
			}
			if (host.balance(pan) < amount) {
				return "51";
			}
			host.credit(pan, -amount);
			PayHost.Order o = host.newOrder(t, pan, amount, req.get(11), pc, req.get(48));
			res.put(37, o.rrn);
			res.put(38, o.authCode);
			res.put(15, new SimpleDateFormat("MMdd").format(new Date()));
			return "00";
		}
	}

	private String signIn(PayHost.Terminal t, Map<Integer, String> res) throws Exception {
		t.pik = host.randomKey();
		t.mak = host.randomKey();
		t.signedIn = true;
		res.put(60, "00" + t.batchNo + "001");
		res.put(62, hex(des(t.tmk, t.pik, true)) + kcv(t.pik) + hex(des(t.tmk, t.mak, true)) + kcv(t.mak));
		return "00";
	}

	private String signature(PayHost.Terminal t, Map<Integer, String> req) {
		synchronized (host) {
			PayHost.Order o = host.orderByRrn(t, req.get(37));
			if (o == null) {
				return "25";
			}
			o.signPic = req.get(62);
			o.signStatus = "1";
			return "00";
		}
	}

	/** 372/382 list the keys or applications, 370/380 give one, 371/381 end the download. */
	private String icDownload(String netCode, String f62, Map<Integer, String> res) throws Exception {
		boolean keys = netCode.startsWith("37");
		StringBuilder sb = new StringBuilder("31");
		if (netCode.endsWith("2")) {
			for (String idx : new String[] { "01", "02", "03" }) {
				sb.append(keys ? "9F0605" + RID + "9F2201" + idx : "9F0608" + RID + "0101" + idx);
			}
		} else if (netCode.endsWith("0")) {
			Map<String, String> tlv = tlv(f62 == null ? "" : f62);
			String id = tlv.get("9F06");
			if (id == null || !id.startsWith(RID)) {
				res.put(62, "30");
				return "00";
			}
			if (keys) {
				String idx = tlv.containsKey("9F22") ? tlv.get("9F22") : "01";
				byte[] modulus = new byte[128];
				for (int i = 0; i < 128; i += 32) {
					byte[] d = MessageDigest.getInstance("SHA-256").digest((id + idx + i).getBytes(ASCII));
					System.arraycopy(d, 0, modulus, i, 32);
				}
				modulus[0] |= (byte) 0x80;
				String exp = "03";
				String sum = hex(MessageDigest.getInstance("SHA-1").digest(unhex(id + idx + hex(modulus) + exp)));
				sb.append(t("9F06", id)).append(t("9F22", idx)).append(t("DF05", hex("20301231".getBytes(ASCII))))
						.append(t("DF06", "01")).append(t("DF07", "01")).append(t("DF02", hex(modulus)))
						.append(t("DF04", exp)).append(t("DF03", sum));
			} else {
				sb.append(t("9F06", id)).append(t("DF01", "00")).append(t("9F09", "0020"))
						.append(t("DF11", "D84000A800")).append(t("DF12", "D84004F800")).append(t("DF13", "0010000000"))
						.append(t("9F1B", "00000000")).append(t("DF15", "00000000")).append(t("DF16", "99"))
						.append(t("DF17", "99")).append(t("DF14", "9F3704")).append(t("DF18", "01"));
			}
		}
		res.put(62, sb.toString());
		return "00";
	}

	private static final String RID = "A000000333";

	private static String t(String tag, String hexValue) {
		return tag + String.format("%02X", hexValue.length() / 2 > 127 ? 0x81 : hexValue.length() / 2)
				+ (hexValue.length() / 2 > 127 ? String.format("%02X", hexValue.length() / 2) : "") + hexValue;
	}

	static Map<String, String> tlv(String hex) {
		Map<String, String> map = new HashMap<String, String>();
		byte[] b = unhex(hex);
		int i = 0;
		while (i < b.length) {
			int tagLen = (b[i] & 0x1F) == 0x1F ? 2 : 1;
			String tag = hex(slice(b, i, tagLen));
			i += tagLen;
			int len = b[i++] & 0xFF;
			if ((len & 0x80) != 0) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n; k++) {
					len = len << 8 | (b[i++] & 0xFF);
				}
			}
			map.put(tag, hex(slice(b, i, len)));
			i += len;
		}
		return map;
	}

	private static String pan(Map<Integer, String> req) {
		if (req.containsKey(2)) {
			return req.get(2);
		}
		String t2 = req.get(35);
		if (t2 == null) {
			return null;
		}
		int d = t2.indexOf('D');
		return d > 0 ? t2.substring(0, d) : t2;
	}

	// ------------------------------------------------------------------ codec

	static Map<Integer, String> unpack(byte[] b) {
		Map<Integer, String> m = new TreeMap<Integer, String>();
		m.put(0, hex(slice(b, 0, 2)));
		int pos = 10;
		for (int no = 2; no <= 64; no++) {
			if ((b[2 + (no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0) {
				continue;
			}
			int[] fmt = FMT.get(no);
			if (fmt == null) {
				throw new IllegalArgumentException("field " + no + " not defined");
			}
			int units = fmt[1];
			if (fmt[2] > 0) {
				int lb = fmt[2] == 2 ? 1 : 2;
				units = Integer.parseInt(hex(slice(b, pos, lb)));
				pos += lb;
			}
			int n = fmt[0] == N ? (units + 1) / 2 : units;
			byte[] raw = slice(b, pos, n);
			pos += n;
			String v;
			if (fmt[0] == A) {
				v = new String(raw, ASCII);
			} else if (fmt[0] == B) {
				v = hex(raw);
			} else {
				String d = hex(raw);
				v = fmt[2] > 0 ? d.substring(0, units) : d.substring(d.length() - units);
			}
			m.put(no, v);
		}
		return m;
	}

	/** Message type, bitmap and fields; with a MAC key, field 64 is added. */
	static byte[] pack(Map<Integer, String> fields, byte[] mak) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(unhex(fields.get(0)));
		byte[] bitmap = new byte[8];
		List<Integer> present = new ArrayList<Integer>();
		for (int no : fields.keySet()) {
			if (no >= 2 && no < 64) {
				present.add(no);
			}
		}
		if (mak != null) {
			present.add(64);
		}
		for (int no : present) {
			bitmap[(no - 1) / 8] |= (byte) (0x80 >> ((no - 1) % 8));
		}
		bos.write(bitmap);
		for (int no : present) {
			if (no == 64) {
				break;
			}
			int[] fmt = FMT.get(no);
			String v = fields.get(no);
			byte[] data;
			int units;
			if (fmt[0] == N) {
				units = fmt[2] == 0 ? fmt[1] : v.length();
				String d = fmt[2] == 0 ? pad(v, fmt[1]) : v;
				data = unhex(d.length() % 2 == 0 ? d : (fmt[2] == 0 ? "0" + d : d + "0"));
			} else if (fmt[0] == B) {
				data = unhex(v);
				units = data.length;
			} else {
				data = v.getBytes(ASCII);
				if (fmt[2] == 0) {
					byte[] fixed = new byte[fmt[1]];
					java.util.Arrays.fill(fixed, (byte) ' ');
					System.arraycopy(data, 0, fixed, 0, Math.min(fixed.length, data.length));
					data = fixed;
				}
				units = data.length;
			}
			if (fmt[2] > 0) {
				bos.write(unhex(pad(String.valueOf(units), fmt[2] == 2 ? 2 : 4)));
			}
			bos.write(data);
		}
		if (mak != null) {
			byte[] sofar = bos.toByteArray();
			bos.write(mac(mak, sofar, sofar.length).getBytes(ASCII));
		}
		return bos.toByteArray();
	}

	// ------------------------------------------------------------------ keys and MAC

	static String mac(byte[] mak, byte[] data, int len) throws Exception {
		byte[] x = new byte[8];
		for (int i = 0; i < len; i++) {
			x[i % 8] ^= data[i];
		}
		byte[] h = hex(x).getBytes(ASCII);
		byte[] e = des(mak, slice(h, 0, 8), true);
		for (int i = 0; i < 8; i++) {
			e[i] ^= h[8 + i];
		}
		return hex(des(mak, e, true)).substring(0, 8);
	}

	static String kcv(byte[] key) throws Exception {
		return hex(des(key, new byte[8], true)).substring(0, 8);
	}

	static byte[] des(byte[] key, byte[] data, boolean encrypt) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		return c.doFinal(data);
	}

	static String pad(String s, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	static byte[] slice(byte[] b, int from, int len) {
		if (from + len > b.length) {
			throw new IllegalArgumentException("message ends inside a field");
		}
		byte[] out = new byte[len];
		System.arraycopy(b, from, out, 0, len);
		return out;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
