/*
 * Carries a dealer's order query result: nowStr plus two OrderTodayInfo blocks, each holding
 * today's count and sum, the day and month credit left, and a list of OrderList rows. All values
 * are strings. Each class declares serialVersionUID 1L, so Java serialization does not compute an
 * ID from the class shape.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class queryOrdersDealerBan extends BaseResponseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String nowStr;
	public OrderTodayInfo orderTodayInfo;
	/**
	 * Same shape as orderTodayInfo; either one is null when its key is missing.
	 */
	public OrderTodayInfo orderTodayMoreInfo;

	@Override
	public String toString() {
		return "queryOrdersDealerBan{" +
				"nowStr='" + nowStr + '\'' +
				", orderTodayInfo=" + orderTodayInfo +
				", orderTodayMoreInfo=" + orderTodayMoreInfo +
				'}';
	}

	/**
	 * Inner class, so serializing a row also writes its enclosing queryOrdersDealerBan, which is
	 * Serializable too.
	 */
	public class OrderList implements Serializable {

		private static final long serialVersionUID = 1L;
		public String amount;
		public String batchNo;
		public String cardNo;
		public String orderId;
		public String orderNo;
		//交易成功:1 交易失败:0
		public String orderStatus;
		//交易时间：2017-04-07 11:48:47
		public String orderTime;
		public String realCardNo;
		public String signStatus;
		public String traceNo;
		//二维码订单标识:qrPay
		public String businessType;

		public String isIC;
		public String icData;

		@Override
		public String toString() {
			return "OrderList{" +
					"amount='" + amount + '\'' +
					", batchNo='" + batchNo + '\'' +
					", cardNo='" + cardNo + '\'' +
					", orderId='" + orderId + '\'' +
					", orderNo='" + orderNo + '\'' +
					", orderStatus='" + orderStatus + '\'' +
					", orderTime='" + orderTime + '\'' +
					", realCardNo='" + realCardNo + '\'' +
					", signStatus='" + signStatus + '\'' +
					", traceNo='" + traceNo + '\'' +
					", businessType='" + businessType + '\'' +
					", isIC='" + isIC + '\'' +
					", icData='" + icData + '\'' +
					'}';
		}
	}

	public class OrderTodayInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		//今日交易数量
		public String todayCount;
		//今日刷卡订单的金额总和
		public String todaySum;
		//"配置的交易额度-已交易的额度",排除二维码
		public String creditDayLeft;
		//月交易额度
		public String creditMonthLeft;
		/**
		 * A new instance starts with an empty list rather than null.
		 */
		public ArrayList<OrderList> orderList = new ArrayList<>();

		/**
		 * orderList prints through ArrayList's toString, which includes each OrderList's own text.
		 */
		@Override
		public String toString() {
			return "OrderTodayInfo{" +
					"todayCount='" + todayCount + '\'' +
					", todaySum='" + todaySum + '\'' +
					", creditDayLeft='" + creditDayLeft + '\'' +
					", creditMonthLeft='" + creditMonthLeft + '\'' +
					", orderList=" + orderList +
					'}';
		}
	}


}
