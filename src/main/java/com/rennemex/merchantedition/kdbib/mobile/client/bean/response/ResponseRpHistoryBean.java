/*
 * Response bean for repayment history, holding the returned records as a list of RepayHistoryBean;
 * toString prints that list and nothing else.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

/**
 * 
 * 查询还款历史记录 应答Bean
 * 
 */
public class ResponseRpHistoryBean extends ResponseBean {
	public List<RepayHistoryBean> repayHistoryBeanList;

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList="
				+ repayHistoryBeanList + "]";
	}
}
