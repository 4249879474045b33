/*
 * Holds a result String and an error message String named erromsg.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 快捷代付-费率签约
 */
public class KjfkXyResult {
	
	public String result;
	public String erromsg;
	
}
