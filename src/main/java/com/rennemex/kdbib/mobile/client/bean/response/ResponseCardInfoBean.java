/*
 * Public string fields that are set from outside, and toString prints result, bankNo and bankName
 * but none of the inherited status fields.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

/**
 * 卡bin请求返回包
 *
 */
public class ResponseCardInfoBean extends ResponseBean {
    public String result; //查询结果
    public String bankNo;
    public String bankName; //发卡行标识

    @Override
    public String toString() {
        return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo + ", bankName=" + bankName + "]";
    }
}
