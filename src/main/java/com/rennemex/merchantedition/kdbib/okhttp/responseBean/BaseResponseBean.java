/*
 * Common result fields that most response beans here extend: success, reason, error code and error
 * message, all kept as strings.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class BaseResponseBean {
    public String success;
    public String reason;
    public String errCode;
    public String errMsg;

    @Override
    public String toString() {
        // Joins the non-empty fields with no separator, so success "true" and errCode "E01" give
        // "trueE01".
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(success)) {
            buffer.append(success);
        }
        if (!TextUtils.isEmpty(reason)) {
            buffer.append(reason);
        }
        if (!TextUtils.isEmpty(errCode)) {
            buffer.append(errCode);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            buffer.append(errMsg);
        }
        return buffer.toString();
    }

}
