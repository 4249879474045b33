/*
 * Names each request kind and pairs it with the bitmap byte that the packager writes first and
 * tests, through exist, to choose which of fields 1 to 8 to emit. getMsgType returns the kind's
 * four-digit request-type code from TO_MSG_TYPE, which the static block fills with an entry for
 * every constant. Many constants share one byte, so their frames differ only in that code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import com.rennemex.kdbib.mobile.client.message.ByteUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public enum PhoneBitmap {
	
	/**
	 * Per the bit lists, bit 1 is the most significant: 0x99 is 1001 1001, bits 1, 4, 5 and 8, so
	 * no operator code or login key is sent.
	 */
	ISUHA_API_PARAM_INIT((byte) 0x99),   // Bits： 1 4 5 8
	ISUHA_API_TRANS((byte) 0x9D),     // Bits：1,4,5,6,8
	ISUHA_API_SIGN((byte) 0x9D),     // Bits：1,4,5,6,8
	TRANS((byte) 0xF9),   // Bits： 1 2 3 4 5 8
	UPDATE_PARAMS((byte) 0xF9),  // Bits： 1 2 3 4 5 8
	ORDER_LIST((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	GET_SIGN((byte) 0xF9),      // Bits： 1 2 3 4 5 8
	ORDER_SETTLE_LIST((byte) 0xF9),  // Bits： 1 2 3 4 5 8
	/**
	 * 0xE9 lacks bit 4, so these frames carry no business data and get no time suffix.
	 */
	NOTIFICATION_LIST((byte) 0xE9),  // Bits： 1 2 3 5 8
	UPDATE_APP((byte)0xF9),
	ORDER_MORE_LIST((byte) 0xF9),   // Bits： 1 2 3 4 5 8
	/**
	 * 0xFD also sets bit 6, so the packager needs a non-empty field6Reserved.
	 */
	SIGN_PIC((byte) 0xFD),     // Bits： 1 2 3 4 5 6 8
	USUAL_QUESTION((byte) 0x99),    // Bits： 1 4 5 8
	CHECK_LOGIN_PWD((byte) 0xF9),   // Bits： 1 2 3 4 5 8
	SEND_REVERSAL_DATA((byte) 0x99),    // Bits： 1 4 5 8
	CHANGE_PWD((byte) 0xF9),        // Bits： 1 2 3 4 5 8
	SETTLE_CARD_LIST((byte) 0xE9),  // Bits： 1 2 3 5 8
	
	FIND_STATE_LIST((byte) 0x99),    // Bits： 1 4 5 8
	BANK_NAME_AUTO_COMPLETE((byte) 0x99),    // Bits： 1 4 5 8
	VERIFY_CODE((byte) 0x99),    // Bits： 1 4 5 8
	USER_REGIST((byte) 0x99),    // Bits： 1 4 5 8
	
	DEVICE_BIND((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	CREDIT_CARD_PAY_BACK((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	BIND_CC((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	REPAY_HISTORY((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	DELETE_CC((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	MOBILE_RECHARGE((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	BALANCE_SEARCH((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	
	GET_CARDINFO((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	
	GET_RECHARGEAMOUNT((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	GET_MR_HISTORY((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	
	CUSTOMER_STISTIC((byte) 0xF9),    // Bits： 1 2 3 4 5 8
	LEFU_TONG_LOGIN((byte)0x99),
	LEFU_TONG_LOGOUT((byte)0xF9),
	DEV_MERCHANT_BIND((byte)0xF9),
	
	KC_ACCOUNT((byte)0xf9),
	KC_SJCZ_SING((byte)0xfd),
	NFC_SIGN((byte) 0xF9),	//bits 1.2.3.4.5.8
	NFC_TRANS((byte) 0xFD);	 //bits 1.2.3.4.5.6.8
	
	/**
	 * Written as byte 0 of every frame.
	 */
	private final byte bitmap;

	private PhoneBitmap(byte bitmap) {
		this.bitmap = bitmap;
	}

	public byte getValue() {
		return bitmap;
	}
	
	/**
	 * Reads the entry for the argument, not for this constant; the packager passes the constant
	 * itself.
	 */
	public String getMsgType(PhoneBitmap bitmap) {
		return TO_MSG_TYPE.get(bitmap);
	}

	/**
	 * Bit numbering comes from ByteUtil.getBitMap; the packager asks for bits 1 through 8.
	 */
	public boolean exist(int i) {
		if (ByteUtil.getBitMap(bitmap).get(i)) {
			return true;
		}
		return false;
	}

	/**
	 * Filled once by the static block, which runs after all constants exist; each code is written
	 * verbatim as field 1.
	 */
	private final static Map<PhoneBitmap, String> TO_MSG_TYPE = new HashMap<PhoneBitmap, String>();

	static {
		
		TO_MSG_TYPE.put(ISUHA_API_PARAM_INIT, "0035");
		TO_MSG_TYPE.put(ISUHA_API_TRANS, "0043");
		TO_MSG_TYPE.put(ISUHA_API_SIGN, "0037");
		
		TO_MSG_TYPE.put(TRANS, "0003");
		TO_MSG_TYPE.put(UPDATE_PARAMS, "0004");
		TO_MSG_TYPE.put(ORDER_LIST, "0005");
		TO_MSG_TYPE.put(ORDER_SETTLE_LIST, "0006");
		TO_MSG_TYPE.put(NOTIFICATION_LIST, "0007");
		TO_MSG_TYPE.put(ORDER_MORE_LIST, "0009");
		TO_MSG_TYPE.put(SIGN_PIC, "0010");
		TO_MSG_TYPE.put(USUAL_QUESTION, "0011");
		TO_MSG_TYPE.put(CHECK_LOGIN_PWD, "0012");
		TO_MSG_TYPE.put(SEND_REVERSAL_DATA, "0013");
		TO_MSG_TYPE.put(CHANGE_PWD, "0014");
		TO_MSG_TYPE.put(SETTLE_CARD_LIST, "0015");
		TO_MSG_TYPE.put(FIND_STATE_LIST, "0016");
		TO_MSG_TYPE.put(BANK_NAME_AUTO_COMPLETE, "0017");
		TO_MSG_TYPE.put(VERIFY_CODE, "0018");
		TO_MSG_TYPE.put(USER_REGIST, "0019");
		TO_MSG_TYPE.put(DEVICE_BIND, "0020");
		TO_MSG_TYPE.put(CREDIT_CARD_PAY_BACK, "0021");
		TO_MSG_TYPE.put(GET_SIGN, "0022");
		TO_MSG_TYPE.put(BIND_CC, "0023");
		TO_MSG_TYPE.put(REPAY_HISTORY, "0024");
		TO_MSG_TYPE.put(DELETE_CC, "0025");
		
		TO_MSG_TYPE.put(KC_ACCOUNT, "0045");
		TO_MSG_TYPE.put(KC_SJCZ_SING, "0046");
		
		TO_MSG_TYPE.put(NFC_TRANS, "0050");
		TO_MSG_TYPE.put(NFC_SIGN, "0051");
		
		
		TO_MSG_TYPE.put(BALANCE_SEARCH, "0027");
		TO_MSG_TYPE.put(GET_CARDINFO, "0028");
		
		TO_MSG_TYPE.put(GET_RECHARGEAMOUNT, "0031");
		TO_MSG_TYPE.put(MOBILE_RECHARGE, "0032");
		TO_MSG_TYPE.put(GET_MR_HISTORY, "0033");
		
		TO_MSG_TYPE.put(CUSTOMER_STISTIC, "0038");
		TO_MSG_TYPE.put(LEFU_TONG_LOGIN, "0039");
		
		TO_MSG_TYPE.put(LEFU_TONG_LOGOUT, "0040");
		TO_MSG_TYPE.put(UPDATE_APP, "0043");
		
		TO_MSG_TYPE.put(DEV_MERCHANT_BIND, "0044");
	}

	private final class Bit {
		private final static byte byte_1234568 = (byte) 0xFD;
		private final static byte byte_123458 = (byte) 0xF9;
		private final static byte byte_12358 = (byte) 0xE9;
		private final static byte byte_14568 = (byte) 0x9D;
		private final static byte byte_1458 = (byte) 0x99;
	}

}
