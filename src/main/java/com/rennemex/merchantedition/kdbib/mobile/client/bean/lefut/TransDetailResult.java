package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 交易详情
 *
 */
public class TransDetailResult {
    /**
     * Every field is a String, including amount and fee, so convert before doing arithmetic.
     * status and creditStatus are separate fields even though they share the codes 0 and 1.
     */
    public String customerNo;//商户号
    public String cardType;//卡类型
    public String posCati;//pos号
    public String posRequestId;//交易流水号
    public String amount; //金额
    public String fee; //手续费
    public String status;//交易状态 0初始 1成功
    public String createTime;//创建时间
    public String pan;//卡号
    public String customerOrderCode;//订单号
    public String externalId;//Id
    public String posBatch;//批次号
    public String transType; //交易类型
    public String uploadSignPicType;//是否上传签字图片
    public String responseMessage;//交易返回信息
    public String responseCode;//返回码
    public String haveSignPic;//是否有签字图片
    public String issuer;//发卡行
    public String creditStatus;//银联状态 0初始 1成功
    public String authorizationCode;//授权码

}
