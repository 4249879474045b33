/*
 * Holds merchant summary values, such as amounts, counts, settle info and dates, all as Strings,
 * plus a list of TransOrderVO orders. The list is null until assigned, so check it before
 * iterating.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class MainScreenResult{

    public String customerNo;
    public String customerShortName;
    public String createTime;
    public String totalAmount;
    public String status;
    public String transAmount;
    public String unsettledAmount;
    public String settleInfo;
    public String orderAmount;
    public String transNum;
    public String lsyFeeAmount;
    public String settleDate;
    public ArrayList<TransOrderVO> orderList;
}
