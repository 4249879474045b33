/*
 * Response bean carrying one fee value, productFee, as a string.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class CashFeeBean extends BaseResponseBean {
    public String productFee;
}
