/*
 * Holds only a customer number and a login key, both Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 *登录结果返回
 */
public class LoginResult {
	
	public String customerNo;
	
	public String loginKey;

}
