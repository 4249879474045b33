/*
 * Response that adds one string, nowStr, to the base response.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class RepealCheckBean extends BaseResponseBean {
    private static final long serialVersionUID = 1L;
    public String nowStr;

    @Override
    public String toString() {
        // Starts with success, then adds reason and nowStr only when each is non-empty, with no
        // separator between segments.
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + this.success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        if (!TextUtils.isEmpty(nowStr)) {
            buffer.append("nowStr : " + nowStr);
        }
        return buffer.toString();
    }
}
