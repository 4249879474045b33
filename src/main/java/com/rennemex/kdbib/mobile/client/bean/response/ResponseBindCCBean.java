/*
 * Holds the credit card list carried by this response, and toString prints only that list, not the
 * inherited status fields.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.CreditCardBean;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseBindCCBean extends ResponseBean{
	public List<CreditCardBean> creditCardBeanList;

	@Override
	public String toString() {
		return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeanList
				+ "]";
	}


}
