/*
 * Describes one transfer-in order with its code, time, status, amount and cancel flag, and
 * implements Serializable so instances can be written with Java serialization.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

public class HqbRollinVO implements Serializable{
	/**
	 * 订单号
	 */
	public String orderCode;
	/**
	 * 转入申请时间
	 */
	public String createTime;
	/**
	 * 订单状态PAYED（处理中），VALIDATE（已通过），ERROR（已驳回），USERCANCEL（已取消）
	 */
	public String orderStatus;
	/**
	 * 转入金额
	 */
	public String amount;
	/**
	 * 可取消标识 1=可取消，0=不可取消
	 */
	public String allowCancel;

}
