/*
 * Asks for a signature image by order number, and the order number alone forms the field 4
 * payload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 获取签字图片
 *
 */
public class RequestGetSignBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String orderNo;//订单号

    @Override
    public byte[] generateField4Data() {
        // Throws NullPointerException if setData has not supplied an order number.
        return orderNo.getBytes();
    }

    public void setData(String orderNo) {
        this.orderNo = orderNo;
    }

    @Override
    public String toString() {
        return "RequestGetSignBean [orderNo=" + orderNo + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
