/*
 * Wraps a list of SettleCardVO cards; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

/**
 * 可结算卡列表返回结果
 */
public class SettleCardResult {

	public List<SettleCardVO> cardList;
}
