/*
 * Plain holder of reply values for a credit check: status code and message, amounts, supported
 * banks, auth flags, customer and card details, and POS type.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.util.List;

public class CreditRzFirstData {

	public String msg;
	public String code;
	public String availableAmount;
	public String expectProName;
	public List<String> supportbank;
	public String icAuth;
	public String ctAuth;
	public String customerName;
	public String cardNo;
	/**
	 * 成功时amount0-amount2分别为授信金额、还款金额、垫付金额，失败时amount0是提示信息
	 */
	public String amount0;
	public String amount1;
	public String amount2;
	public String posType;

}
