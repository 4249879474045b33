/*
 * Response bean listing banks, each entry holding cnapsNo and bankName.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.util.ArrayList;

public class BankInfo extends BaseResponseBean {
    /**
     * Starts as an empty list, so toString's loop runs zero times when no entries are set.
     */
    public ArrayList<DataBean> data = new ArrayList<>();

    @Override
    public String toString() {
        // Prints success, then reason only when it is non-empty, then each entry's cnapsNo and
        // bankName.
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " +  success);
        if(!TextUtils.isEmpty(reason)){
            buffer.append("reason : " + reason);
        }
        for(DataBean dataBean : data){
            buffer.append(" cnapsNo :  " + dataBean.cnapsNo);
            buffer.append(" bankName  " + dataBean.bankName);
        }
        return buffer.toString();
    }

    /**
     * Non-static inner class, so each DataBean is tied to an enclosing BankInfo instance.
     */
    public class DataBean {
        public String cnapsNo;
        public String bankName;
    }
}
