/*
 * Response for the parameter-init call. BusinessIshuaAPIParamInitImpl.parse fills the terminal
 * code, shop code, customer name and master key when the response code is "00".
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseIshuaAPIParamInitBean extends ResponseBean{
	
	//终端编号
	public String terminalCode;
	
	//app 商户号
	public String shopCode;
	
	//客户姓名
	public String customerName;
	
	//主密钥
	public String masterKeyValue;
	

	/**
	 * Prints the master key value with the other fields; the inherited responseCode and errorMsg
	 * are not included.
	 */
	@Override
	public String toString() {
		return "ResponseIshuaAPIParamInitBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", customerName=" + customerName
				+ ", masterKeyValue=" + masterKeyValue + "]";
	}

}
