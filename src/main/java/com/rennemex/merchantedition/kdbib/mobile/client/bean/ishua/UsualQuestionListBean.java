/*
 * Groups UsualQuestion entries under one service type title; toString prints the list through each
 * entry's own toString.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.util.List;

/**
 * 常见问题
 */
public class UsualQuestionListBean {
    public String serviceTypeTitle;

    public List<UsualQuestion> list;

    @Override
    public String toString() {
        return "UsualQuestionListBean [serviceTypeTitle=" + serviceTypeTitle
                + ", list=" + list + "]";
    }
}
