/*
 * Parses a POS response frame into a UnionPayBean and checks its MAC. After the 2-byte length it
 * skips a 5-byte TPDU, reads an optional block starting with "LRI" that carries the call and
 * service phone numbers, skips a 6-byte version block, and hands the rest to PosISO8583Common.
 * When the decoded bean has a MAC, the body bytes are reduced by ISO8583Utile.getXorString, the
 * POS device turns that into a MAC through InteractWithPos, and a mismatch raises
 * MacCheckException.
 */
package com.rennemex.kdbib.mobile.iso8583;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.POSISO8583Exception;

public class PosMessageDecoder {

	public static UnionPayBean decoding(byte[] data, InteractWithPos interact)
			throws Exception {
		if (data.length < 2) {
			throw new Exception("data len less than message length header");
		}
		// The first two bytes are the message-length header; they are dropped here and never
		// compared with the actual size.
		byte[] temp = new byte[data.length - 2];
		System.arraycopy(data, 2, temp, 0, temp.length);
		int len = temp.length;
		int data_len = data.length;
		UnionPayBean unionPayBean = new UnionPayBean();
		int index = 0;
		if (len < 5) {
			// reason: tpudLen
			throw new Exception("data len less than TPUD length");
		}

		byte[] destDatas_tpud = new byte[5];
		System.arraycopy(temp, 0, destDatas_tpud, 0, destDatas_tpud.length);
		len = len - destDatas_tpud.length;
		index = destDatas_tpud.length;

		// ---------------------------- LRI ----------------------------------

		// headOfDatas by "lri"
		byte[] pos_lri = new byte[3];
		// Even without LRI at least three bytes must follow the TPDU, because they are read before
		// the check for "LRI".
		if (len < pos_lri.length) {
			throw new POSISO8583Exception(
					POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD);
		}
		System.arraycopy(temp, destDatas_tpud.length, pos_lri, 0, pos_lri.length);
		String lri = new String(pos_lri);
		A.i("the POS message head  lri [" + lri + "] ");
		int lriFlag = 0;
		// The three bytes are consumed only when they read "LRI"; otherwise index stays at 5 and
		// they become the start of the 6-byte version block.
		if ("LRI".equals(lri)) {
			lriFlag = 1;
			// has lri
			A.i("go into pos_lri success! contenlen[" + len + "]");
			// The LRI block takes 3+2+8+8+4+6+2 = 33 bytes, so this one check covers every copy
			// below; the 2-byte value read after "LRI" is not used.
			if (len < 33) {
				throw new POSISO8583Exception(
						POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD);
			}
			index += pos_lri.length;
			len = len - pos_lri.length;

			byte[] destDatas_pos_lri_length_yuan = new byte[2];
			System.arraycopy(temp,
					destDatas_tpud.length + pos_lri.length,
					destDatas_pos_lri_length_yuan, 0,
					destDatas_pos_lri_length_yuan.length);
			index += destDatas_pos_lri_length_yuan.length;
			len = len - destDatas_pos_lri_length_yuan.length;

			byte[] pos_lri_call = new byte[8];
			System.arraycopy(temp, index, pos_lri_call, 0, pos_lri_call.length);
			index += pos_lri_call.length;
			len = len - pos_lri_call.length;

			byte[] pos_lri_service = new byte[8];
			System.arraycopy(temp, index, pos_lri_service, 0,
					pos_lri_service.length);
			index += pos_lri_service.length;
			len = len - pos_lri_service.length;

			// 4 bytes before the product field are not used
			index += 4;
			len = len - 4;

			byte[] lri_product = new byte[6];
			System.arraycopy(temp, index, lri_product, 0, lri_product.length);
			index += lri_product.length;
			len = len - lri_product.length;

			// 2 bytes after the product field are not used
			index += 2;
			len = len - 2;

			String phoneCall = ISO8583Utile.bcd2String(pos_lri_call, false);
			String phoneService = ISO8583Utile.bcd2String(pos_lri_service,
					false);

			A.i("-+-+-+-+-+ callPhoneNo=" + phoneCall + "--"
					+ "servicePhoneNo=" + phoneService);
			unionPayBean.setCallPhoneNo(phoneCall);
			unionPayBean.setServicePhoneNo(phoneService);

		}

		// CERTIFIED VERSION
		if (len < 6) {
			// reason: data len less than CERTIFIED VERSION's length
			A.i("POSISO8583 Decoding parse message fail, data len less than CERTIFIED VERSION's length");
			throw new POSISO8583Exception(
					POSISO8583Exception.ERROR_RESPONSE_ITEM_TPUD);
		}
		byte[] destDatas_bybcd = new byte[6];
		System.arraycopy(temp, index, destDatas_bybcd, 0, destDatas_bybcd.length);
		index += destDatas_bybcd.length;
		len = len - destDatas_bybcd.length;

		// parse message
		byte[] destDatas_bytes = new byte[len];
		System.arraycopy(temp, index, destDatas_bytes, 0, destDatas_bytes.length);
		PosISO8583Common posISO8583Common = new PosISO8583Common();
		try {
			unionPayBean = posISO8583Common.Decoding(destDatas_bytes,
					destDatas_bytes.length, unionPayBean);
		} catch (POSISO8583Exception e) {
			A.e("pos decoding error!", e);
			throw e;
		}

		A.e("unionPayBean" + unionPayBean.toString());

		String macString = unionPayBean.getMac();
		A.i("yan zheng mac macString:" + macString);
		// A response without a MAC field is returned unchecked.
		if (macString == null) {
			return unionPayBean;
		}

		// MAC source: the message body after the headers, without the trailing 8-byte MAC
		byte[] res = null;
		// The MAC source starts after the 2-byte length, the 5-byte TPDU, the optional 33-byte LRI
		// block and the 6-byte version, so at offset 13 or 46; adding the trailing 8-byte MAC
		// gives the minimum lengths 21 and 54. For example, a 100-byte message without LRI yields
		// bytes 13 to 91, which is 79 bytes.
		if (data_len < (lriFlag != 0 ? 54 : 21)) {
			A.i("pos MAC check error!");
			throw new MacCheckException(0);
		}
		if (lriFlag != 0) {
			res = new byte[data_len - 54];
			System.arraycopy(data, 46, res, 0, res.length);
		} else {
			res = new byte[data_len - 21];
			System.arraycopy(data, 13, res, 0, res.length);
		}

		A.i("mac Xor source:" + ISO8583Utile.bytesToHexString(res));
		String calculateMac = ISO8583Utile.getXorString(res);

		A.i("mac from server:" + macString);
		A.i("Xored mac:" + calculateMac);
		// The string the device returns must equal the received MAC field exactly, character for
		// character.
		String packMac = interact.generateMacWithPos(calculateMac);

		// In the TEST environment the device is still asked for a MAC, but its result is not
		// compared.
		if ("TEST".equals(A.ENVIRONMENT)) {
			return unionPayBean;
		} else if (!macString.equals(packMac)) {
			A.i("pos MAC check error!");
			throw new MacCheckException(0);
		}

		return unionPayBean;
	}

}
