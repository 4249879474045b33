/*
 * Carries only result and reason Strings, matching the other Hqb reply classes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class HqbCancelOrderResult {

    public String result;
    public String reason;

}
