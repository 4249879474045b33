package com.rennemex.kdbib.mobile.iso8583.utils;

/**
 * The POS transactions that are packed as ISO 8583 messages.
 */
public enum TransType {
	/**
	 * Each request's message type is looked up in TransTypeMapping, where ID_RECOGNIZE has no
	 * entry.
	 */
	SIGN_IN, SETTLE, PURCHASE, SIGNATURE, PURCHASE_VOID, BALANCE, CREDIT_CARD_PAY,
	IC_PK_PARAM_QUERY, IC_PK_PARAM_DOWNLOAD, IC_PK_PARAM_FINISH, MOBILE_CHARGE, ID_RECOGNIZE
}
