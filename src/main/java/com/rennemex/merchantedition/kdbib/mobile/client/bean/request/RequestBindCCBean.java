/*
 * Sends a terminal code as the whole field 4 payload; setData must run first, because a null
 * terminalCode throws NullPointerException in getBytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 绑定征信
 *
 */
public class RequestBindCCBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;

    @Override
    public byte[] generateField4Data() {
        return terminalCode.getBytes();
    }

    public void setData(String terminalCode) {
        this.terminalCode = terminalCode;
    }
}
