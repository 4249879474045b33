/*
 * Adds one data string to the shared response status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class BusinesssCodeBean extends BaseResponseBean {
    public String data;

    @Override
    public String toString() {
        // Prints success and, if non-empty, reason; data is not shown.
        StringBuffer buffer=new StringBuffer();
        buffer.append("success : "+success);
        if(!TextUtils.isEmpty(reason)){
            buffer.append("reason : "+reason);
        }
        return buffer.toString();
    }
}
