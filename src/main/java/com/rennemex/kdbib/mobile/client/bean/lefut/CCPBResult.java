/*
 * Wraps the list of credit card repayment records, each a CCPBVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class CCPBResult{
	/**
	 * 信用卡还款记录列表
	 */
	public ArrayList<CCPBVO> ccpbList;
}
