package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 设置自动转入
 * 
 */

public class HqbAutomaticRollinResult {
	/**
	 * 操作结果（*接口调用无异常时，只会返回该字段，="0000"表示设置自动转入成功，
	 * ="0001"表示设置自动转入操作失败，="0012"表示自动转入余额不足，="0011"表示账户协议未签约
	 */
	public String result;

	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;

	/**
	 * 关闭自动转入返回的状态标识（CLOSE）
	 */
	public String autoStatus;

}
