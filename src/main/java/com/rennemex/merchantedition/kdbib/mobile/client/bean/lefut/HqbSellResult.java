/*
 * Holds an account time and an invest amount, both as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 是否赎回返回类
 */
public class HqbSellResult {

    public String accountTime;
    public String investAmount;

}
