/*
 * One income entry: a date and an amount, both kept as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 收益具体类
 *
 *
 */
public class HqbProfitVO {

    public String incomeDate;
    public String incomeAmount;

}
