/*
 * Recharge result carrying an external id and the actual charge as strings.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

/**
 * 后台返回结果
 */
public class RechargeInfo extends BaseResponseBean {

    public String externalId;

    public String realCharge;

    @Override
    public String toString() {
        // Prints success, then externalId and realCharge only when they are non-empty, with no
        // separator; the inherited reason is not printed.
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(externalId)) {
            buffer.append("externalId : " + externalId);
        }
        if (!TextUtils.isEmpty(realCharge)) {
            buffer.append("realCharge : " + realCharge);
        }

        return buffer.toString();
    }

}
