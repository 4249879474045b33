/*
 * Callback for a Bluetooth reader connect attempt, given only a result code.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class onBTv2ConnectedCallback {
    public abstract void callback(int result);
}
