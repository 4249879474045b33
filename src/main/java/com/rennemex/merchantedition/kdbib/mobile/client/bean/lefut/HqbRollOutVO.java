/*
 * One order entry: amount, creation time, status and order code, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 历史记录
 */
public class HqbRollOutVO {

    public String amount;
    public String createTime;
    public String orderStatus;
    public String orderCode;//理财编号

}
