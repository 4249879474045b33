/*
 * Order query response: today's totals and order list in orderTodayInfo, a second block of the
 * same type in orderTodayMoreInfo, and a nowStr string.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订单查询的后台返回结果
 */
public class queryOrdersDealerBan extends BaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public OrderTodayInfo orderTodayInfo;
    /**
     * Both fields share the OrderTodayInfo type, so any change to that class affects both blocks.
     */
    public OrderTodayInfo orderTodayMoreInfo;
    public String nowStr;

    public class OrderTodayInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String todayCount;
        public String todaySum;
        public String creditMonthLeft;//本月可赎回积分
        public String creditDayLeft;//今日可赎回积分
        /**
         * Starts empty, not null, so code can loop over it before any order is added.
         */
        public ArrayList<OrderList> orderList = new ArrayList<OrderList>();
    }
    /**
     * OrderList, like OrderTodayInfo, is a non-static inner class, and all of its fields are
     * strings, including amount and the status codes.
     */
    public class OrderList implements Serializable {
        private static final long serialVersionUID = 1L;
        public String batchNo;//批次号
        public String orderId;//商户系统订单编号（商户系统自生成或者传入)
        public String traceNo;//流水号
        public String businessType;//业务类型
        public String orderNo;//代理商系统流水号
        public String orderTime;
        public String amount;
        public String orderStatus;// 订单状态：[‘0’ 待支付]，[‘1’已支付]，[‘2’支付失败]，[‘3’订单号重复]，[‘5’ 已撤销]
        public String signStatus;// ['0', '签购单未签名'],['1', '签购单已签名']
        public String isIC;
        public String cardNo;
        public String icData;//ic卡信息，ebi刷卡返回的二维码信息
        public String realCardNo;//真实刷卡卡片
    }

}
