/*
 * Response bean listing history entries, each with status, payBackAmount and createTime. toString
 * prints success, then reason when non-empty, then these three values for every entry.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CreditCardHistoryBean extends BaseResponseBean implements Serializable {
    public ArrayList<HistoryBean> data = new ArrayList<>();

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        for (HistoryBean historyBean : data) {
            buffer.append(" payBackAmount :  " + historyBean.payBackAmount);
            buffer.append(" status  " + historyBean.status);
            buffer.append(" createTime  " + historyBean.createTime);
        }
        return buffer.toString();
    }

    /**
     * A non-static inner class keeps a reference to its enclosing CreditCardHistoryBean, so
     * serializing an entry also writes that outer object, which is itself Serializable.
     */
    public class HistoryBean implements Serializable {
        public String status;
        public String payBackAmount;
        public String createTime;
    }
}
