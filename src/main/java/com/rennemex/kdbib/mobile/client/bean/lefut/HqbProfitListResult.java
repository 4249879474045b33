/*
 * Wraps the list of earnings entries, each an HqbProfitVO with an amount and a date.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 收益明细
 * 
 */
public class HqbProfitListResult {
	public ArrayList<HqbProfitVO> userprofitlist;
}
