/*
 * Holds terminalCode, shopCode and masterKeyValue as public strings, and toString prints all
 * three, so logging this object writes masterKeyValue out as well.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseUpdateParamBean extends ResponseBean {
	public String terminalCode;
	public String shopCode;
	public String masterKeyValue;

	@Override
	public String toString() {
		return "ResponseUpdateParamBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}

}
