/*
 * Holds a history list with its total count, result code and message; HistoryBean is imported from
 * the merchantedition package, not this one.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;

import java.util.ArrayList;

public class HistorylistResult {
	public ArrayList<HistoryBean> historylist;
	public String totalNum;
	public String resultCode;
	public String resultMsg;
}
