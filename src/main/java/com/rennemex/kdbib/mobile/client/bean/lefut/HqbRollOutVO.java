package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 转出列表
 * 
 *
 */
public class HqbRollOutVO {
	/**
	 * 订单号
	 */
	public String orderCode;
	/**
	 * 转出时间（递牛币订单已通过为转出时间，未通过则为申请转出时间）
	 */
	public String createTime;
	/**
	 * 转出金额
	 */
	public String amount;
	/**
	 * 订单状态ISSUED= 已到账，PAYED = 处理中，ERROR=已驳回，BANKERROR=转账失败，USERCANCEL= 已取消
	 */
	public String orderStatus;


}
