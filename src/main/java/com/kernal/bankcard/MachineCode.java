/*
 * Builds a machine code: the Base64 of the version, followed by the first 20 characters of the
 * upper-cased Base64 of a 20-byte XOR of two identifiers and a zero key.
 */
package com.kernal.bankcard;

import com.kernal.bankcard.lisence.Common;
import com.dalbelia.cipher.Base64;

import java.io.UnsupportedEncodingException;

public class MachineCode {

	// Builds the machine code from the Base64 of the version and the
	// Base64 of the device id XOR-ed with the fallback id (first 20 chars).
	public String MachineNO(String version, String imei, String androidid,
			String sim) {
		MachineCode mc = new MachineCode();
		String Base64V = mc.Base64(version);
		String devid;
		devid = "00000000000000000000";
		// With imei null or "", imei becomes zeros and androidid is mixed in. With imei "null",
		// imei becomes zeros and androidid stays as passed. Otherwise androidid is replaced by
		// twenty zeros, so only the imei counts.
		if (imei == null) {
			imei = "00000000000000000000";
			devid = androidid;
		}
		if (imei != null && imei.equals("")) {
			imei = "00000000000000000000";
			devid = androidid;
		}
		if (imei != null && imei.equals("null")) {
			imei = "00000000000000000000";
		} else {
			androidid = devid;
		}
		String EncryptString = mc.Base64(mc.eo(imei, androidid,
				"00000000000000000000"));
		EncryptString = EncryptString.substring(0, 20);
		String zstd = Base64V + EncryptString;
		return zstd;

	}

	public String Base64(String str) {
		Base64 b = new Base64();
		String b64_str = b.encodeStrFromStr(str);
		String b64_str_out;
		// Pads to at least 5 characters with 'A'. Base64 symbols such as '+', '/' and '=' then
		// also become 'A', and the result is upper-cased.
		if (b64_str.length() < 5) {
			for (int i = b64_str.length(); i < 5; i++) {
				b64_str += "A";
			}

		}
		b64_str_out = b64_str.replaceAll("[^\\d|\\w]", "A");
		return b64_str_out.toUpperCase();
	}

	public String eo(String id1, String id2, String easy_key) {
		// Each input is right-padded with '0' to 20 characters, and only the first 20 UTF-8 bytes
		// of each are combined. Each output byte is byte index 3 of Common.intToByte applied to
		// the XOR of the three bytes.
		if (id1.length() < 20) {
			for (int i = id1.length(); i < 20; i++) {
				id1 += "0";
			}
		}
		if (id2.length() < 20) {
			for (int i = id2.length(); i < 20; i++) {
				id2 += "0";
			}
		}
		if (easy_key.length() < 20) {
			for (int i = easy_key.length(); i < 20; i++) {
				easy_key += "0";
			}
		}
		String newid = "";
		try {
			byte[] id1_arr = id1.getBytes("UTF-8");
			byte[] id2_arr = id2.getBytes("UTF-8");
			byte[] easy_key_arr = easy_key.getBytes("UTF-8");

			Common coms = new Common();
			for (int i = 0; i < 20; i++) {
				int num = id1_arr[i] ^ id2_arr[i] ^ easy_key_arr[i];
				byte[] num_arr = coms.intToByte(num);
				id1_arr[i] = num_arr[3];
			}
			newid = new String(id1_arr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return newid;
	}
}
