package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 申请转入
 * 
 *
 */
public class HqbRollInResult {
	/**
	 * 操作结果（*接口调用无异常时，只会返回该字段，="0000"表示申请转入操作成功， ="0001"表示申请转入操作失败，="0013"账户协议未签约
	 */
	public String result;
	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;
}
