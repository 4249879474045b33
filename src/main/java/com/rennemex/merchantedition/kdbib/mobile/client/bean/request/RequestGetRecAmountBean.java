/*
 * Builds a recharge request whose field 4 payload is the merchant mobile number and the amount,
 * joined by a pipe.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 创建普通充值申请的Bean
 *
 */
public class RequestGetRecAmountBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String mobileNum;//充值商户手机号
    private String rechargeAmount;//充值金额

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // Both values are sent as given with no format check, so mobile M and amount 100.00 yield
        // M|100.00.
        bf.append(mobileNum).append("|").append(rechargeAmount);

        return bf.toString().getBytes();
    }

    public void setData(String mobileNum, String rechargeAmount) {
        this.mobileNum = mobileNum;
        this.rechargeAmount = rechargeAmount;
    }

    @Override
    public String toString() {
        // Also prints the inherited session fields.
        return "RequestGetRecAmountBean [mobileNum=" + mobileNum
                + ", rechargeAmount=" + rechargeAmount + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
