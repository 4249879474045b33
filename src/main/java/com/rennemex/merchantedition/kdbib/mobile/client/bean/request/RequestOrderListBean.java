/*
 * Queries the order list for one terminal, sending the terminal code alone as field 4.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 查询商户当日订单列表的Bean
 *
 */
public class RequestOrderListBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;

    @Override
    public byte[] generateField4Data() {
        // Calling toString on a String returns the same string, and a null terminalCode throws
        // NullPointerException here.
        return terminalCode.toString().getBytes();
    }

    public void setData(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    @Override
    public String toString() {
        return "RequestOrderListBean [terminalCode=" + terminalCode
                + ", field5=" + field5 + ", operatorCode=" + operatorCode
                + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
    }
}
