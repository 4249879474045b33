/*
 * Holds account summary figures, auto status and error code and message, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * 活期宝
 *
 */
public class HqbMainScreenResult implements Serializable {

	/**
	 * The fixed id of 1L lets earlier serialized copies still load after compatible field changes;
	 * without it Java derives the id from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	public String totalAmount;
    public String investAmount;
    public String transitBalance;
    public String totalInterest;
    public String earningsTime;
    public String incomeThisWeek;
    public String incomeThisMonth;
    public String yestodayInterest;
    public String tenThousandToday;
    public String autoStatus;
    public String errCode;
    public String errMsg;

}
