package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 交易流水Bean
 *
 */
public class TransOrderVO {
    public String customerNo;//商户号
    public String amount;//金额
    public String createTime;
    public String pan;//卡号
    public String status;//交易状态 0初始 1成功
    public String orderId;//订单号
    /**
     * Only the codes 0, 1 and 2 are described. Any other value has no meaning defined here.
     */
    public String cloudPay;//交易类型，0消费，1消费撤销，2退货
    public String contactType;
    public String institutionBrandCode;//发卡行
    public String externalId;
    /**
     * Unlike TransDetailResult, this signature flag is a boolean rather than a String.
     */
    public boolean haveSignPic;
}
