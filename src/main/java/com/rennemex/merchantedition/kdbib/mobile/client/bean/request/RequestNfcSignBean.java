/*
 * Carries raw signature image bytes as the field 4 payload. It returns the same array that setData
 * received, or null before setData is called.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 类名：刷卡小票分享签名图片
 *
 */
public class RequestNfcSignBean extends RequestBean {

    private byte[] signPicData;//小票签名图片
    private int businessType;

    public RequestNfcSignBean() {
    }

    @Override
    public byte[] generateField4Data() {
        return signPicData;
    }


    public void setData(byte[] signPicData, int businessType) {
        this.businessType = businessType;
        this.signPicData = signPicData;
    }

}
