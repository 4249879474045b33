/*
 * Pairs a trade item bean with an integer business type.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;

public class TradeReSignElement {
    public TradeItemBean itemBean;
    public int busType;
}
