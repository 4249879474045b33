/*
 * Reversal-check response that adds a nowStr string.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

/**
 * 撤销交易的后台返回结果
 */
public class RepealCheckBean extends BaseResponseBean {

    private static final long serialVersionUID = 1L;

    public String nowStr;// 当前时间

    @Override
    public String toString() {
        // Prints success, then reason and nowStr only when they are non-empty, joined with no
        // separator, so if both are empty only "success : " and the value remain.
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        if (!TextUtils.isEmpty(nowStr)) {
            buffer.append("nowStr : " + nowStr);
        }

        return buffer.toString();
    }
}
