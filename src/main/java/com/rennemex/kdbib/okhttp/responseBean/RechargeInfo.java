/*
 * Response for a single recharge that adds two string fields to the base response.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class RechargeInfo extends BaseResponseBean {

	public String externalId; //交易流水号
	public String realCharge; //到帐金额

	@Override
	public String toString() {

		// Output always starts with success, then adds externalId and realCharge only when each is
		// non-empty, with no separator between segments.
		StringBuffer buffer = new StringBuffer();

		buffer.append("success : " + this.success);

		if (!TextUtils.isEmpty(this.externalId)) {
			buffer.append("externalId : " + this.externalId);
		}

		if (!TextUtils.isEmpty(this.realCharge)) {
			buffer.append("realCharge : " + this.realCharge);
		}

		return buffer.toString();

	}

}
