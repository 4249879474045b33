/*
 * Response bean carrying businessType and busData strings. toString prints success, then each of
 * the two only when it is non-empty; reason and the error fields are left out.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class CardInfo extends BaseResponseBean {
    public String businessType;
    public String busData;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " +  success);
        if(!TextUtils.isEmpty(businessType)){
            buffer.append(" businessType : " + businessType);
        }
        if(!TextUtils.isEmpty(busData)){
            buffer.append("busData : " + busData);
        }
        return buffer.toString();
    }
}
