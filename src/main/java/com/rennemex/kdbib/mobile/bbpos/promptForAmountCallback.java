/*
 * Callback for the reader's request to supply the transaction amount.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class promptForAmountCallback {
    public abstract void callback(int result);
}
