/*
 * Response bean for looking up bank information by card number, holding a result value, bank
 * number and bank name as public strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 根据卡号查询银行信息 应答Bean
 * 
 */
public class ResponseCardInfoBean extends ResponseBean {
	public String result;
	public String bankNo;
	public String bankName;

	@Override
	public String toString() {
		return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo
				+ ", bankName=" + bankName + "]";
	}

}
