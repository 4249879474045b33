/*
 * Sends the order number set through setData as the only content of the field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestGetSignBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
    private String orderNo;

    public RequestGetSignBean() {
    }

    @Override
    public byte[] generateField4Data() {
        // A null orderNo throws NullPointerException, so setData must run before this method.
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
