/*
 * Plain constants with no attached data, one per kind of returned value.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

/**
 * 返回值类型
 * 
 * 
 */
public enum CodeType {

	BALANCE,
	CCPB,
	NL,
	RCG,
	ST, 
	TRANS,
	LT,
	
	ORDER_STATUS,// 订单查询

}
