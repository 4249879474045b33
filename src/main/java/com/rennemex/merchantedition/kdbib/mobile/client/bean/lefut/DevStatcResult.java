/*
 * Holds a result code and an error message, both Strings, and nothing else.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class DevStatcResult {

    public String resultCode;
    public String errMsg;
}
