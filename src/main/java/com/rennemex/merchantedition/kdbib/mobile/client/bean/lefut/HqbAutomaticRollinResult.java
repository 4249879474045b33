/*
 * Adds autoStatus to the result and reason pair that the other Hqb replies carry.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 是否自动转入返回类
 */
public class HqbAutomaticRollinResult {

    public String result;
    public String reason;

    public String autoStatus;

}
