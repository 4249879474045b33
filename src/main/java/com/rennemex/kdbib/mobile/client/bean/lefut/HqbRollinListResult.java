/*
 * Wraps the list of transfer-in orders, each an HqbRollinVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 转入列表
 * 
 * 
 */
public class HqbRollinListResult {
	public ArrayList<HqbRollinVO> incomeList;

}
