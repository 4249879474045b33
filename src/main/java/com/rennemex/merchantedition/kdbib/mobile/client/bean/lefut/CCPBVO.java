/*
 * One record with id, credit card number, payback amount, creation time and status, all as
 * Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class CCPBVO {

    public String id;
    public String creditCardNo;
    public String paybackAmount;
    public String createTime;
    public String status;
}
