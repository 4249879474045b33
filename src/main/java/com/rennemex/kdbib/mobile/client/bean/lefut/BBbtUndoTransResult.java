/*
 * Holds the result code and response code of an undo transaction reply.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class BBbtUndoTransResult {
/** 结果码 */
	public String resultCode;
	/** 响应码 */
	public String responseCode;
}
