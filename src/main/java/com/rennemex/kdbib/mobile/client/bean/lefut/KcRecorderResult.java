/*
 * Holds credit card repayment records as CCPBVO entries, plus the result code, message, detail
 * text and total count, with the count kept as a string.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class KcRecorderResult {

	
	/**
	 * 信用卡还款列表
	 */
	public ArrayList<CCPBVO> ccpbList;
	
	/**
	 * 返回码
	 */
	public String resultCode;
	
	/**
	 * 总数据数
	 */
	public String totalNum;

	/**
	 * 返回信息
	 */
	public String resultMsg;

	/**
	 * 详细说明
	 */
	public String resultValue;
	
}
