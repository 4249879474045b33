/*
 * Abstract one-method callback that subclasses implement to receive an integer code.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

public abstract class onBTv2ScanTimeoutCallback {
    public abstract void callback(final int code);
}
