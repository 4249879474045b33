/*
 * Wraps the order list; orderList stays null until something assigns it.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 订单
 *
 */
public class TransOrderResult {
    public ArrayList<TransOrderVO> orderList;
}
