/*
 * Holds only the result message of an upload reply.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class UploadPicResult {

	/**
	 * 返回信息
	 */
	public String resultMsg;
}
