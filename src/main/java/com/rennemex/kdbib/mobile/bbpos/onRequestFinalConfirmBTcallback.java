/*
 * Callback for the reader's final-confirmation request during an EMV transaction.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class onRequestFinalConfirmBTcallback {
    public abstract void callback(int result);
}
