/*
 * Transaction outcome fields, all Strings: result and response codes, settlement date, messages
 * and a TLV value.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * BBPOS交易
 */
public class BBPOSTransResult {

    public String resultcode;// 交易是否完成

    public String externalId;// 唯一标识-平台，存交易记录时使用

    public String exCode;// 提交给交易所返回码

    public String responseCode;// 交易返回码

    public String dateSettlement;

    public String resultMsg;
    public String TLV;
    public String errMsg;
}
