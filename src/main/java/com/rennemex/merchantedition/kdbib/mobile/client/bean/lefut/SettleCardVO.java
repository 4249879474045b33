package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 结算卡bean
 *
 */
public class SettleCardVO {
    /**
     * Card number and bank name are kept as text, exactly as received.
     */
    public String bankAccountNo;//结算银行卡号
    public String openBankName;//结算银行名称
    public String settleAccountId;//清算账号id
    public String priority;//账户优先级
    public String seq;//银行卡列表排序
    /**
     * Kept as a String, so parse it before comparing amounts as numbers.
     */
    public String startSettleAmount;//起始结算金额
}
