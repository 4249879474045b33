/*
 * Builds an order request from an order id and a terminal code, sent in field 4 as
 * orderId|terminalCode.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * [订单数据]
 *
 */
public class RequestOrderMoreListBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String orderId;// 订单号
    private String terminalCode;

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // The order id comes first, so id 88 on terminal T01 gives 88|T01, and an unset id gives
        // null|T01.
        bf.append(orderId).append("|").append(terminalCode);

        return bf.toString().getBytes();
    }

    public void setData(String orderId, String terminalCode) {
        this.orderId = orderId;
        this.terminalCode = terminalCode;
    }

    @Override
    public String toString() {
        // Also prints the inherited session fields.
        return "RequestOrderMoreListBean [orderId=" + orderId
                + ", terminalCode=" + terminalCode + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
