/*
 * One recharge option: its type, price and earlier price, all as strings.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class RechargeItemBean {
    public String type;

    public String price;

    public String price_before;
}
