/*
 * Response bean with one string payload in data; toString prints success and a non-empty reason
 * but leaves data out.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class BusinesssCodeBean extends BaseResponseBean {
    public String data;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " +  success);
        if(!TextUtils.isEmpty(reason)){
            buffer.append("reason : " + reason);
        }
        return buffer.toString();
    }
}
