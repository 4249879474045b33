/*
 * Card query result holding the inherited success and reason plus a list of CreditCard entries.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 征信的查询信用卡后台返回结果
 */
public class QureyCreditCard extends BaseResponseBean implements Serializable {

    public ArrayList<CreditCard> data = new ArrayList<CreditCard>();// 查询的信用卡的信息

    public class CreditCard implements Serializable {
        public String cardNo;//信用卡号
        public String bankName;//银行名称
    }

    @Override
    public String toString() {
        // Prints success, then reason only when it is non-empty, then each card, with no
        // separators between parts; success S, no reason and one card 123 at bank B give "success
        // : S cardNo :  123 bankName  B".
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        for (CreditCard cc : data) {
            buffer.append(" cardNo :  " + cc.cardNo);
            buffer.append(" bankName  " + cc.bankName);
        }

        return buffer.toString();
    }
}
