/*
 * Holds two server switches as strings such as "true": whether trading needs a bound settlement
 * card, and whether quick payment is blocked.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import com.rennemex.kdbib.A;

public class SwitchBean extends BaseResponseBean {
    public String canNotTransWithoutSettleCard;//是否必需绑定结算卡，true：必需
    public String canNotQuickPayTrans;//不能使用快捷支付交易，true：必需提示调用ysf

    @Override
    public String toString() {
        // Passes both flags to A.i, then returns the superclass's text without them.
        A.i("canNotTransWithoutSettleCard====" + canNotTransWithoutSettleCard + "\ncanNotQuickPayTrans=====" + canNotQuickPayTrans);
        return super.toString();
    }
}
