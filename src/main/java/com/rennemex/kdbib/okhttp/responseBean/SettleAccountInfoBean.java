/*
 * Response whose object field holds a DataBean of settlement values, namely settleTime,
 * singleLimit, fee, productSettleTime, upperAmount and lowerLimit, all as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class SettleAccountInfoBean extends BaseResponseBean{


	public DataBean object;

	/**
	 * Inner, non-static class. The outer bean defines no toString of its own, so only DataBean
	 * prints these fields.
	 */
	public class DataBean {
		/**
		 * settleTime : 10
		 * singleLimit : 500
		 * fee : 9
		 * productSettleTime : 16小时内分5次到账
		 * upperAmount : 500
		 * lowerLimit : 300
		 */

		public String settleTime;
		public String singleLimit;
		public String fee;
		public String productSettleTime;
		public String upperAmount;
		public String lowerLimit;



		@Override
		public String toString() {
			return "DataBean{" +
					"settleTime='" + settleTime + '\'' +
					", singleLimit='" + singleLimit + '\'' +
					", fee='" + fee + '\'' +
					", productSettleTime='" + productSettleTime + '\'' +
					", upperAmount='" + upperAmount + '\'' +
					", lowerLimit='" + lowerLimit + '\'' +
					'}';
		}
	}
}
