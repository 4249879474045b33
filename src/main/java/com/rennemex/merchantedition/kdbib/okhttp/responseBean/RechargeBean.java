/*
 * Recharge response wrapping one RechargeDataBean; toString prints data=null when it is absent.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class RechargeBean extends BaseResponseBean {

    public RechargeDataBean data;

    @Override
    public String toString() {
        return "RechargeBean [data=" + data + "]";
    }

}
