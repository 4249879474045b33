/*
 * Top-level response whose data field holds a RechargeDataBean; toString delegates to that bean's
 * own toString and prints data=null when it is unset.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class RechargeBean extends BaseResponseBean {

	//{"returnCode":"00", "returnMsg":"获取话费列表成功", "data":{"list":[{"price":"30","price_before":"30.7","type":"1"},{"price":"50","price_before":"51.3","type":"1"},{"price":"100","price_before":"102.6","type":"1"},{"price":"200","price_before":"205.2","type":"1"},{"price":"300","price_before":"307","type":"1"}],"resultCode":"1","resultMsg":"获取话费列表成功","orderNo":"14747731196640082","showWord":"获取话费列表成功","supplier":"JUHEPAY"}
	public RechargeDataBean data;

	@Override
	public String toString() {
		return "RechargeBean [data=" + data + "]";
	}
}
