/*
 * Wraps a list of KjskBankCardVO cards; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 *查询快捷付款卡列表结果
 */
public class KjfkBankCardListResult {

    public ArrayList<KjskBankCardVO> cardList;
}
