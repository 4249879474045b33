/*
 * Maps each TransType to the four-digit message type of its request, in one static table filled
 * when the class loads. Several types share a code, such as the five that use "0200". ID_RECOGNIZE
 * has no entry, so looking it up gives null.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The message type (field 0) of each transaction's request.
 */
public class TransTypeMapping {
	public static final Map<TransType, String> transTypesReq = new HashMap<TransType, String>();
	static {
		transTypesReq.put(TransType.SIGN_IN, "0800");
		transTypesReq.put(TransType.SETTLE, "0500");
		transTypesReq.put(TransType.PURCHASE, "0200");
		transTypesReq.put(TransType.SIGNATURE, "0820");
		transTypesReq.put(TransType.PURCHASE_VOID, "0200");
		transTypesReq.put(TransType.BALANCE, "0200");
		transTypesReq.put(TransType.CREDIT_CARD_PAY, "0200");
		transTypesReq.put(TransType.IC_PK_PARAM_QUERY, "0820");
		transTypesReq.put(TransType.IC_PK_PARAM_DOWNLOAD, "0800");
		transTypesReq.put(TransType.IC_PK_PARAM_FINISH, "0800");
		transTypesReq.put(TransType.MOBILE_CHARGE, "0200");
	}
}
