/*
 * Sends the stored login key as the whole field 4 payload; setData must be called first, or
 * getBytes throws NullPointerException.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 登出请求
 *
 */
public class RequestLefuTongLogoutBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    /**
     * 登陆key
     */
    private String  lefutongLoginKey;

    @Override
    public byte[] generateField4Data() {
        return lefutongLoginKey.getBytes();
    }

    public void setData(String lefutongLoginKey) {
        this.lefutongLoginKey = lefutongLoginKey;
    }
}
