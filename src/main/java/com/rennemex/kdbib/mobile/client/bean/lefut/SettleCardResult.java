package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.List;

/**
 * 结算银行卡实列类
 * 
 * 
 * 
 */
public class SettleCardResult {

	/**
	 * 结算银行卡实列
	 */
	public List<SettleCardVO> cardList;

}
