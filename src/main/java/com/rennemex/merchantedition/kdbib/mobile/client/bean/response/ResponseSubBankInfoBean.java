/*
 * Response bean for the bank branch query, wrapping one SubBankInfo; toString prints it together
 * with the inherited response code and error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.SubBankInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 查询银行支行信息 应答Bean
 * 
 */
public class ResponseSubBankInfoBean extends ResponseBean {
	public SubBankInfo subBankInfo;

	@Override
	public String toString() {
		return "ResponseSubBankInfoBean [subBankInfo=" + subBankInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
