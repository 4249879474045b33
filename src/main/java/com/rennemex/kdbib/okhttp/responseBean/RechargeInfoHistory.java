/*
 * Response holding a list of Model records, each with a status, a creation time, a phone number
 * and two amounts as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

public class RechargeInfoHistory extends BaseResponseBean {

	private static final long serialVersionUID = 1L;
	public ArrayList<Model> data;

	/**
	 * Starts data as an empty list, so code that reads it before anything is assigned can iterate
	 * it, and toString prints data=[] rather than null.
	 */
	public RechargeInfoHistory() {
		this.data = new ArrayList<>();
	}

	/**
	 * Inner, non-static class, so creating a Model directly needs an enclosing RechargeInfoHistory
	 * instance.
	 */
	public class Model {

		private static final long serialVersionUID = 1L;
		public String chargeStatus;
		public String createTime;
		public String phoneNo;
		public String realAmount;//实际成功充值金额
		public String rechargeAmount;

		@Override
		public String toString() {
			return "Model{" +
					"chargeStatus='" + chargeStatus + '\'' +
					", createTime='" + createTime + '\'' +
					", phoneNo='" + phoneNo + '\'' +
					", realAmount='" + realAmount + '\'' +
					", rechargeAmount='" + rechargeAmount + '\'' +
					'}';
		}
	}

	@Override
	public String toString() {
		return "RechargeInfoHistory{" +
				"data=" + data +
				'}';
	}
}
