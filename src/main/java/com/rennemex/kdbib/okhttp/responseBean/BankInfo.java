/*
 * Lists banks as pairs of cnaps number and bank name, after the shared response status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.util.ArrayList;

public class BankInfo extends BaseResponseBean {
    //银行信息
    public ArrayList<DataBean> data = new ArrayList<>();

    @Override
    public String toString() {
        // Builds success, then reason only when non-empty, then each bank in list order; with
        // success "true", empty reason and one bank "001"/"A" it gives "success : true cnapsNo :
        // 001 bankName  A".
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        for (DataBean bean : data) {
            buffer.append(" cnapsNo :  " + bean.cnapsNo);
            buffer.append(" bankName  " + bean.bankName);
        }
        return buffer.toString();
    }

    public class DataBean {
        //cnaps网联号
        public String cnapsNo;
        //银行名称
        public String bankName;
    }

}
