/*
 * One entry of RechargeDataBean.list, with price, price_before and type kept as strings, so any
 * arithmetic needs parsing first.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class RechargeItemBean {
	public String price;//01	话费类充值面值 （金额单位为分）
	public String price_before;//话费类充值金额（金额单位为分）
	public String type;

	@Override
	public String toString() {
		return "RechargeItemBean{" +
				"price='" + price + '\'' +
				", price_before='" + price_before + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
