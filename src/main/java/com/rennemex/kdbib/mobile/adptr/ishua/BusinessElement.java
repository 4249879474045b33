/*
 * Pairs a dealer order-list entry with an integer business type.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import com.rennemex.kdbib.okhttp.responseBean.queryOrdersDealerBan;

public class BusinessElement {
    public queryOrdersDealerBan.OrderList order;
    public int busType;
}
