/*
 * Response wrapping a RechargeHistoryBean, so toString nests as RechargeHistoryDataBean
 * [data=RechargeHistoryBean [rows=[...]]].
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class RechargeHistoryDataBean extends BaseResponseBean {

    public RechargeHistoryBean data;

    @Override
    public String toString() {
        return "RechargeHistoryDataBean [data=" + data + "]";
    }

}
