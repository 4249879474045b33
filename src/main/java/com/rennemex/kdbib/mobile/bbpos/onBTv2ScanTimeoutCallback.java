/*
 * Callback run when a Bluetooth reader scan times out, given a result code.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class onBTv2ScanTimeoutCallback {
    public abstract void callback(int result);
}
