/*
 * Response holding rows of RechargehistoryItemBean records; toString prints rows=null when the
 * list is unset.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.List;

public class RechargeHistoryBean extends BaseResponseBean {
	public List<RechargehistoryItemBean> rows;

	@Override
	public String toString() {
		return "RechargeHistoryBean [rows=" + rows + "]";
	}
}
