/*
 * Lists the purposes a verification code can be requested for.
 */
package com.rennemex.kdbib.mobile.utils.vo;

/**
 * 常见的验证码用途枚举
 */
public enum CodeType {
	BALANCE, // 余额查询
	CCPB,
	NL,
	RCG,
	ST,
	TRANS, LT,
	ORDER_STATUS;// 订单状态
}
