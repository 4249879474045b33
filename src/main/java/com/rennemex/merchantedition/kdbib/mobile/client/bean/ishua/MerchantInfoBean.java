/*
 * Plain holder for a result code and message plus a customer's name, identity number and bank.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

public class MerchantInfoBean {
	public String code;
	public String msg;  
	//客户姓名
	public String customerName;
	//身份证号
	public String identityCard;
	//开户行
	public String bankCode;
}
