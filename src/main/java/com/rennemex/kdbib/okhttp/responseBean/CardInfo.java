/*
 * Adds business type and business data strings to the shared response status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class CardInfo extends BaseResponseBean {
    public  String businessType;
    public  String busData;

    @Override
    public String toString() {
        // Optional parts are added only when non-empty: success "1", businessType "X" and empty
        // busData give "success : 1 businessType : X".
        StringBuffer buffer=new StringBuffer();
        buffer.append("success : "+success);
        if(!TextUtils.isEmpty(businessType)){
            buffer.append(" businessType : "+businessType);
        }
        if(!TextUtils.isEmpty(busData)){
            buffer.append("busData : "+busData);
        }
        return buffer.toString();
    }
}
