/*
 * One recharge history record whose fields are all strings except createTime, with toString
 * printing all eighteen fields.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class RechargehistoryItemBean {
    public String backOrderNo;
    public String completedTime;
    public String cost;
    /**
     * createTime is a boxed Long, so it may be null, and it holds a number rather than formatted
     * text.
     */
    public Long createTime;
    public String flowType;
    public String id;
    public String merchantId;
    public String orderNo;
    public String parValue;
    public String partner;
    public String phone;
    public String provinceId;
    public String provinceName;
    public String respCode;
    public String respMsg;
    public String sales;
    public String status;
    public String supplier;

    @Override
    public String toString() {
        // Fields are printed in declaration order, each labelled with its own name, and null
        // values appear as null.
        return "RechargehistoryItemBean [backOrderNo=" + backOrderNo
                + ", completedTime=" + completedTime + ", cost=" + cost
                + ", createTime=" + createTime + ", flowType=" + flowType
                + ", id=" + id + ", merchantId=" + merchantId + ", orderNo="
                + orderNo + ", parValue=" + parValue + ", partner=" + partner
                + ", phone=" + phone + ", provinceId=" + provinceId
                + ", provinceName=" + provinceName + ", respCode=" + respCode
                + ", respMsg=" + respMsg + ", sales=" + sales + ", status="
                + status + ", supplier=" + supplier + "]";
    }


}
