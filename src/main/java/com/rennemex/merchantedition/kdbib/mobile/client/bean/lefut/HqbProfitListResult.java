/*
 * Wraps a list of HqbProfitVO entries, each an income date and amount.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 收益记录
 *
 */
public class HqbProfitListResult{

    public ArrayList<HqbProfitVO> orderList;
}
