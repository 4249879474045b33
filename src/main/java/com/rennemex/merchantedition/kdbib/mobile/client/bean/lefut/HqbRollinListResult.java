/*
 * Wraps a list of HqbRollinVO orders, each of which is Serializable on its own.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 历史转入列表
 */
public class HqbRollinListResult{

    public ArrayList<HqbRollinVO> orderList;

}
