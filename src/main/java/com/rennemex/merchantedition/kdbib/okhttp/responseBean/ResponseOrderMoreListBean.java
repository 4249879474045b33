/*
 * Response holding further orders in OrderTodayMoreInfo, whose orderList starts empty rather than
 * null.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.Order;

import java.util.ArrayList;
import java.util.List;

public class ResponseOrderMoreListBean extends BaseResponseBean {
    private static final long serialVersionUID = 1L;

    public OrderTodayMoreInfo orderTodayMoreInfo;

    /**
     * Non-static inner class, so creating one directly needs an enclosing instance.
     */
    public class OrderTodayMoreInfo {

        public List<Order> orderList = new ArrayList<Order>();
    }

}
