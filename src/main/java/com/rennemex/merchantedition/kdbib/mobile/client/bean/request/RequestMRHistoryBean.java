/*
 * Requests records for one terminal and sends only the terminal code in field 4.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 获取记录
 *
 */
public class RequestMRHistoryBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;// 终端号

    @Override
    public byte[] generateField4Data() {
        return terminalCode.getBytes();
    }

    public void setData(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    @Override
    public String toString() {
        // Prints just the terminal code, without the inherited session fields.
        return "RequestRpHistoryBean [terminalCode=" + terminalCode + "]";
    }
}
