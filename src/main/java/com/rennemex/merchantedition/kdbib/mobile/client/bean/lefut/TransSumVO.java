package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 交易统计
 *
 */
public class TransSumVO {
    /**
     * Count and amount are Strings, so parse them before adding totals.
     */
    public String transNum;//统计笔数
    public String transAmount;//统计金额
    public String customerNo;//商户号
    public String customerName;//商户名称
    public String orderTime;//交易时间
}
