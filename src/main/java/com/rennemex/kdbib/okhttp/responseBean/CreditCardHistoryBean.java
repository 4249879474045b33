/*
 * Wraps a list of repayment history entries, each with an amount, a status and a creation time
 * kept as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CreditCardHistoryBean extends BaseResponseBean implements Serializable{

    /**
     * Starts as an empty list rather than null, so iterating it sees zero entries until it is
     * filled or replaced.
     */
    public ArrayList<HistoryBean> data = new ArrayList<>();

    @Override
    public String toString() {
        return "CreditCardHistoryBean{" +
                "data=" + data +
                '}';
    }

    /**
     * Inner class, so serializing a HistoryBean also writes its enclosing bean through the hidden
     * outer reference.
     */
    public class HistoryBean implements Serializable{
        public String payBackAmount;
        public String status;
        public String createTime;

        @Override
        public String toString() {
            return "HistoryBean{" +
                    "payBackAmount='" + payBackAmount + '\'' +
                    ", status='" + status + '\'' +
                    ", createTime='" + createTime + '\'' +
                    '}';
        }
    }
}
