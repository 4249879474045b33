/*
 * Wraps the list of bank cards a query returned, each a KjskBankCardVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class KjfkBankCardListResult {

	/**
	 * 查询到的银行卡列表
	 */
	public ArrayList<KjskBankCardVO> cardList;
	
}
