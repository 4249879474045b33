/*
 * Holds three public strings set from outside, and toString prints all three but leaves out the
 * inherited responseCode and errorMsg, so those need a separate check.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseNfcTransBean extends ResponseBean{
	public String retrievalReferenceNumber;//RRN
	public String dateSettlement;//清算日期
	public String field55ForSign;//签名用的55域报文
	
	@Override
	public String toString() {
		return "ResponseNfcTransBean [retrievalReferenceNumber="
				+ retrievalReferenceNumber + ", dateSettlement="
				+ dateSettlement + ", field55ForSign=" + field55ForSign + "]";
	}


}
