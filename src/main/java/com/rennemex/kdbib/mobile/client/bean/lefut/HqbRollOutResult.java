package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 转出申请
 * 
 */
public class HqbRollOutResult {
	/**
	 * 操作结果（*仅时存在
	 * ="success"表示转出申请提交成功，="already"表示投资明细已经操作过，请不要重复提交，="error"表示转出申请提交失败，= "batchwaitexe"表示
	 * 批量投资明细已接收待执行
	 */
	public String result;
	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;
}
