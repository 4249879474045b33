package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * Amounts and counts are strings in yuan and are shown as they arrive; parse them before doing
 * arithmetic.
 */
public class MainScreenResult{
	/**
	 * 商户号
	 */
	public String customerNo;
	
	/**
	 * 商户简称
	 */
	public String customerShortName;
	/**
	 * 今日刷卡交易金额，单位元
	 */
	public String transAmount;
	/**
	 * 今日刷卡交易笔数
	 */
	public String transNum;
	/**
	 * 创建时间
	 */
	public String createTime;
	/**
	 * 结算周期
	 */
	public String settleDate;
	/**
	 * 账户状态，目前有三种：A：正常 B：拒付冻结 C：逾期冻结
	 */
	public String status;
	/**
	 *  账户总金额
	 */
	public String totalAmount;
	/**
	 * 累计订单数
	 */
	public String orderAmount;
	/**
	 * 累计返利金额
	 */
	public String lsyFeeAmount;
	/**
	 * 待结算笔数
	 */
	public String unsettledAmount;
	/**
	 * 乐下游 结算信息
	 */
	public String settleInfo;
	
	
	
}
