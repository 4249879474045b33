package com.rennemex.kdbib.mobile.client.bean.lefut;

public class KjfkXyResult {
	/**
	 * Spelled erromsg; renaming it would stop it matching a mapped response key.
	 */
	public String erromsg;
	/**0 自查没有签约,1 签约,2 自查签约**/
	public String result;
}
