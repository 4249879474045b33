/*
 * Recharge result data: result code and message, order details and a list of RechargeItemBean
 * options.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.util.List;

public class RechargeDataBean {

    public String resultCode;

    public String resultMsg;// 中文描述

    public String supplier;

    public String mobile;

    public String orderNo;

    public String showWord;

    public List<RechargeItemBean> list;
}
