/*
 * Merchant response that adds no fields to BaseResponseBean.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class ResponseMerchantBean extends BaseResponseBean {
}
