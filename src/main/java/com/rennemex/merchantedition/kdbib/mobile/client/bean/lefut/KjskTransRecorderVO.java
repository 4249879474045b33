/*
 * One record: amount, bank card number, status and creation time, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 *快捷支付收款记录
 */
public class KjskTransRecorderVO {

	public String amount;
	public String bankCardNo;
	public String status;
	public String createTime;

}
