/*
 * Abstract callback that receives an integer code together with a card number string.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

public abstract class onReturnEmvCardNumberBTcallback {
    public abstract void callback(final int code,final String cardnumber);
}
