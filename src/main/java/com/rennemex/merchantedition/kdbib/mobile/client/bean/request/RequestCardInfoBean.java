/*
 * Builds a request whose field 4 payload is a bank card number and a business type joined by a
 * pipe.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 获取费率接口
 *
 */
public class RequestCardInfoBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String bankcardNo;//银行卡
    private int businessType;//商户分类

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // The int is appended as decimal text, so card 6222 with type 1 yields 6222|1, and an
        // unset card number prints as null.
        bf.append(bankcardNo).append("|").append(businessType);

        return bf.toString().getBytes();
    }

    public void setData(String bankcardNo, int businessType) {
        this.bankcardNo = bankcardNo;
        this.businessType = businessType;
    }

    @Override

    public String toString() {
        // Also prints the inherited session fields, including loginKey and macKey.
        return "RequestCardInfoBean [bankcardNo=" + bankcardNo
                + ", businessType=" + businessType + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
