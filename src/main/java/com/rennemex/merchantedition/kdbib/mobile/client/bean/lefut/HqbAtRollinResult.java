/*
 * Holds only result and reason Strings, the same shape as the other Hqb reply classes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 自动转入返回类
 */
public class HqbAtRollinResult {

    public String result;
    public String reason;

}
