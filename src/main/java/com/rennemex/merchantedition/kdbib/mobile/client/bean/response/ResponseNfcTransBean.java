/*
 * Response bean for an NFC transaction, holding the retrieval reference number, settlement date
 * and the field-55 data used for signing, all as plain strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * NFC交易 应答Bean
 * 
 */
public class ResponseNfcTransBean extends ResponseBean {

	public String retrievalReferenceNumber;
	public String dateSettlement;
	public String field55ForSign;

	@Override
	public String toString() {
		return "ResponseNfcTransBean [retrievalReferenceNumber="
				+ retrievalReferenceNumber + ", dateSettlement="
				+ dateSettlement + ", field55ForSign=" + field55ForSign + "]";
	}

}
