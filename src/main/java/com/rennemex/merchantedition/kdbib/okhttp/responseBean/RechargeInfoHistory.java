/*
 * Recharge history response: a list of Model records, each holding a phone number, the requested
 * and actual amounts, a status code and a creation time.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.util.ArrayList;

/**
 * 请求历史记录后台返回结果
 */
public class RechargeInfoHistory extends BaseResponseBean {
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty list rather than null.
     */
    public ArrayList<Model> data = new ArrayList<RechargeInfoHistory.Model>();

    public class Model {
        private static final long serialVersionUID = 1L;
        public String phoneNo;//手机号
        public String rechargeAmount;//充值金额
        public String realAmount;//实际面额
        public String chargeStatus;//0充值单生成1充值中2充值成功3充值失败
        public String createTime;
    }

    @Override
    public String toString() {
        // Appends the inherited toString result after success and the list.
        return "RechargeInfoHistory [success=" + success + ", data=" + data
                + ", toString()=" + super.toString() + "]";
    }
}
