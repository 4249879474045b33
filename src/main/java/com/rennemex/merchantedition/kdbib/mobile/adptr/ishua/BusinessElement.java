/*
 * Pairs an order with the action a tapped button should run, and is set as that button's tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;

/**
 * 订单列表按钮携带的业务数据
 * 
 */
public class BusinessElement {
	/** 1:undo 2: Sign Again */
	public int busType;
	public queryOrdersDealerBan.OrderList order;
}
