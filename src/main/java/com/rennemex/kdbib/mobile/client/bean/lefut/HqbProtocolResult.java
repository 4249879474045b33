package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 协议签约
 * 
 *
 */
public class HqbProtocolResult {
	/**
	 * 操作结果（*接口调用无异常时，只会返回该字段，0000"表示账户签署协议操作提交成功，= "0001"表示账户签署协议操作失败，- "0002"表示账户已签署协议，无
需再次签署，="0003"表示账户暂不支持递牛宝功能，请联系您的推荐人）
	 */
	public String result;
	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;
}
