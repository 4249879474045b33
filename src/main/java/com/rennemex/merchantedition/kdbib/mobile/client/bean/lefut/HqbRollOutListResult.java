/*
 * Wraps a list of HqbRollOutVO entries; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 转出列表
 */
public class HqbRollOutListResult {

    public ArrayList<HqbRollOutVO> orderList;

}
