/*
 * Carries result and reason Strings, the same shape as HqbRollInResult.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 转出
 */
public class HqbRollOutResult {

    public String result;
    public String reason;

}
