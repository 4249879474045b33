/*
 * Shared code and msg fields for message-centre responses.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

public class MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String code;
    public String msg;

    @Override
    public String toString() {
        // Skips null or empty parts and joins the rest with no separator, so code 0 and msg ok
        // give 0ok, and two empty parts give an empty string.
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(code)) {
            buffer.append(code);
        }
        if (!TextUtils.isEmpty(msg)) {
            buffer.append(msg);
        }
        return buffer.toString();
    }
}
