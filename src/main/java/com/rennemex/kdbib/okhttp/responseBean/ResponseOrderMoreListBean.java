/*
 * Response that nests an OrderTodayMoreInfo holding a list of Order records.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import com.rennemex.kdbib.mobile.client.bean.ishua.Order;

import java.util.ArrayList;
import java.util.List;

public class ResponseOrderMoreListBean extends BaseResponseBean {
	
	private static final long serialVersionUID = 1L;
	
	public OrderTodayMoreInfo orderTodayMoreInfo;

	public class OrderTodayMoreInfo {

		public List<Order> orderList;

		/**
		 * Starts orderList empty so readers can iterate it without a null check until something
		 * replaces it.
		 */
		public OrderTodayMoreInfo() {
			this.orderList = new ArrayList<>();
		}

		@Override
		public String toString() {
			return "OrderTodayMoreInfo{" +
					"orderList=" + orderList +
					'}';
		}
	}

}
