package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * Transaction result with separate result, response and exception codes; check all of them, not
 * just one.
 */
public class BBPOSTransResult {

	/** 交易流水号 */
	public String externalId;
	/** 结果码 */
	public String resultcode;
	/** 结算日期 */
	public String dateSettlement;
	/** TLV数据 */
	public String TLV;
	/** 例外码 */
	public String exceptionCode;
	/** 例外码描述 */
	public String errMsg;
	/** 说明 */
	public String resultMsg;
	/** 响应码 */
	public String responseCode;
	/** 例外码msg */
	public String exCode;
	
}
