/*
 * Holds only a result code and message; no name field is carried.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class FindUsrNameResult {

    public String resultCode;
    public String resultMsg;
}
