/*
 * Holds today's trade totals from the server under object, as string amounts in DataBean; toString
 * chains both levels into one line.
 */
package com.rennemex.kdbib.okhttp.responseBean;

/**
 * 今日交易总额Bean
 */

public class TodayOrderTotalBean extends NewBaseResponseBean {


    /**
     * object : {"amount":"100","settledAmount":"120","unSettledAmount":"70","today":"89900"}
     */

    public DataBean object;

    @Override
    public String toString() {
        return "TodayOrderTotalBean{" +
                "object=" + object +
                '}';
    }

    public class DataBean {
        //交易总额 ，已结算+未结算
        public String amount;

        public String settledAmount;//已结算：passA+passB

        public String unSettledAmount;//未结算:topA+topB

        public String today;//今天的时间

        @Override
        public String toString() {
            // Labels unSettledAmount as unsettledAmount, so the case of the log text differs from
            // the field and its JSON key.
            return "DataBean{" +
                    "amount='" + amount + '\'' +
                    ", settledAmount='" + settledAmount + '\'' +
                    ", unsettledAmount='" + unSettledAmount + '\'' +
                    ", today='" + today + '\'' +
                    '}';
        }
    }
}
