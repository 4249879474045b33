/*
 * Adds the fee rate as a string to the shared response status; toString shows only that rate.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CashFeeBean extends BaseResponseBean {
    //手续费率
    public String productFee;

    @Override
    public String toString() {
        return "CashFeeBean{" +
                "productFee='" + productFee + '\'' +
                '}';
    }
}
