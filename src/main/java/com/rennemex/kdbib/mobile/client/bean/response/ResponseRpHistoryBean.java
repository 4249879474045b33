/*
 * Holds a list of RepayHistoryBean records, and toString prints only that list, so responseCode
 * and errorMsg from ResponseBean are not shown.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseRpHistoryBean extends ResponseBean{

	public List<RepayHistoryBean> repayHistoryBeanList;
	
	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList="
				+ repayHistoryBeanList + "]";
	}

}
