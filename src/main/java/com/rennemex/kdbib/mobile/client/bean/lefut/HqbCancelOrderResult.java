package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 取消转入订单
 * 
 */

public class HqbCancelOrderResult {
	/**
	 * 操作结果（
	 * *接口调用无异常时，只会返回该字段，="0000"表示取消订单操作成功，="0001"表示取消订单操作失败
	 * ）
	 */
	public String result;
	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;
}
