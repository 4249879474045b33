/*
 * Holds a reply's code and message plus the merchant's name, ID card number and bank code.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

public class MerchantInfoBean {
	public String code;
	public String msg;
	public String customerName;//姓名
	public String identityCard;//身份证号
	public String bankCode;//银行代码
 }
