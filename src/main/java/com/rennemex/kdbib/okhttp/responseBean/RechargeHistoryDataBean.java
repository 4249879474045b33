/*
 * Response that nests a RechargeHistoryBean under data, so the rows sit two levels deep.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class RechargeHistoryDataBean extends BaseResponseBean {
	public RechargeHistoryBean data;

	@Override
	public String toString() {
		return "RechargeHistoryDataBean [data=" + data + "]";
	}
}
