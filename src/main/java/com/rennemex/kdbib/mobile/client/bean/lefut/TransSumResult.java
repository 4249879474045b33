/*
 * Wraps the list of settlement summary rows, each a TransSumVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class TransSumResult{
	
	/**
	 * 联涌对账流水列表
	 */
	public ArrayList<TransSumVO> sumList;
}
