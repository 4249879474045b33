/*
 * Plain holder for a result code and message plus a merchant's amounts and supported-bank list,
 * all as strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.util.List;

public class CreditRzFirstData {
	public String code;
	public String msg;
	//商户姓名
	public String customerName;
	//可用额度
	public String availableAmount;
	//消费额度
	public String amount0;
	//现金额度
	public String amount1;
	//提现额度
	public String amount2;
	//POS类型
	public String posType;
	//达成信用还款产品
	public String expectProName;
	//支持信用卡开通详情
	public List<String> supportBank;
}
