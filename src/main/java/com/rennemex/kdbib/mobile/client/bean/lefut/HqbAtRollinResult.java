package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 即刻转入
 * 
 */
public class HqbAtRollinResult {
	/**
	 * 操作结果（*仅时存在
	 * ="success"表示转入请求提交成功，="error"表示转入申请提交失败，="batchwaitexe"表示批量的转入申请已接收待执行）
	 */
	public String result;
	/**
	 * 操作的描述，当请求失败时会显示使用
	 */
	public String reason;
}
