/*
 * Holds an available transit balance and an earnings time, both as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 我购买的理财
 */
public class HqbGetBuyResult {

    public String availableTransitBalance;
    public String earningsTime;

}
