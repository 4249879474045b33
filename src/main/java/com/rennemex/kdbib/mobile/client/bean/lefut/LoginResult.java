/*
 * Holds the login return value and the merchant number from a login reply.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class LoginResult{
	
	/**
	 * 登录返回值
	 */
	public String loginKey;
	
	/**
	 * 商户号
	 */
	public String customerNo;
	
}
