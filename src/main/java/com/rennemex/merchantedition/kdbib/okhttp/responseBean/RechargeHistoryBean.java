/*
 * Page of recharge history rows; toString prints each row through RechargehistoryItemBean's full
 * field dump.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.util.List;

public class RechargeHistoryBean extends BaseResponseBean {

    public List<RechargehistoryItemBean> rows;

    @Override
    public String toString() {
        return "RechargeHistoryBean [rows=" + rows + "]";
    }

}
