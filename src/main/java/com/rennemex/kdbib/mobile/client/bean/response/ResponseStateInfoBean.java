/*
 * Wraps one StateInfo object, and toString prints that object's own toString output along with the
 * inherited responseCode and errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.StateInfo;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseStateInfoBean extends ResponseBean{
	public StateInfo stateInfo;

	@Override
	public String toString() {
		return "ResponseStateInfoBean [stateInfo=" + stateInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
