/*
 * Response bean for binding a credit card, holding the returned cards as a list; toString prints
 * only that list, not the inherited response code or error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditCardBean;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

/**
 * 
 * 绑定信用卡 应答Bean
 * 
 */
public class ResponseBindCCBean extends ResponseBean {
	public List<CreditCardBean> creditCardBeanList;

	@Override
	public String toString() {
		return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeanList
				+ "]";
	}
}
