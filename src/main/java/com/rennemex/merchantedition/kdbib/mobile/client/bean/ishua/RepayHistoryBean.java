/*
 * Serializable record of one repayment: amount, time and status, all as strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class RepayHistoryBean implements Serializable {
    //还款金额
    public String payBackAmount;
    //还款时间
    public String createTime;
    //还款状态
    public String status;
}
