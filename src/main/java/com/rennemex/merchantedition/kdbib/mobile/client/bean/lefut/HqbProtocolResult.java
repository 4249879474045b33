/*
 * Holds only result and reason Strings, like the other Hqb reply classes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 协议
 */
public class HqbProtocolResult {

    public String result;
    public String reason;

}
