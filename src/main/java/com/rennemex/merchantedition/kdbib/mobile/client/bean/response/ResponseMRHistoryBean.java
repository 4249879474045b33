/*
 * Response bean for a history query, holding the returned records as a list of MRHistoryBean;
 * toString prints that list but not the inherited response fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MRHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

/**
 * 
 * 查询历史记录 应答Bean
 * 
 */
public class ResponseMRHistoryBean extends ResponseBean {
	public List<MRHistoryBean> mrHistoryList;

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList=" + mrHistoryList
				+ "]";
	}
}
