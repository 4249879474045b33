package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 信用卡还款记录
 */

public class CCPBVO {

	/**
	 * 记录编号
	 */
	public String id;
	
	/**
	 * 信用卡号
	 */
	public String creditCardNo;
	
	/**
	 * 还款金额
	 */
	public String paybackAmount;
	
	/**
	 * 还款状态  0-处理中  1-已还款  2-已退款
	 */
	public String status;
	
	/**
	 * 
	 * 创建时间
	 */
	public String createTime;
	
}
