/*
 * Wraps the summary list; sumList stays null until something assigns it.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 交易统计
 *
 */
public class TransSumResult {
    public ArrayList<TransSumVO> sumList;
}
