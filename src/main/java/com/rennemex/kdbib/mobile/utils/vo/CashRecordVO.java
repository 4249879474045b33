/*
 * Holds one cash record's state, amount, fee and date as strings, with a toString that prints all
 * four.
 */
package com.rennemex.kdbib.mobile.utils.vo;

public class CashRecordVO {
	public String state;
	public String amount;
	public String fee;
	public String date;

	@Override
	public String toString() {
		return "CashRecordVO [state=" + state + ", amount=" + amount + ", fee=" + fee + ", date=" + date + "]";
	}
}
