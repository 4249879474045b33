/*
 * Holds a POS initialization reply with result code, message, key index and merchant number.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class BBPOSInitializationResult {

	/** 返回码 */
	public String resultCode;
	/** 返回信息 */
	public String resultMsg;	
	/** 密钥索引 */
	public String posCati;
	/** 商户号 */
	public String shopNo;

	@Override
	public String toString() {
		// Only posCati and shopNo appear in the text; the result code and message are left out.
		return "BBPOSInitializationResult [posCati=" + posCati + ", shopNo="
				+ shopNo + "]";
	}

	
	
}
