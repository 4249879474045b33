/*
 * Carries result and reason Strings, the same shape as HqbRollOutResult.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 转入
 */
public class HqbRollInResult {

    public String result;
    public String reason;

}
