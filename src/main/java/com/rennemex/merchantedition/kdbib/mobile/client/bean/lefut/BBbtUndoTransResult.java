/*
 * Holds only two Strings, a completion code and a response code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/*
 * 撤销
 */

public class BBbtUndoTransResult {

    public String resultCode;// 交易是否完成

    public String responseCode;// 交易返回码
}
