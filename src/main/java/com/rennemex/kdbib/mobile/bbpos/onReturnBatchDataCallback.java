/*
 * Callback receiving the EMV transaction's batch data, which is null with RESULT_ERROR.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class onReturnBatchDataCallback {
    public abstract void callback(int result, String tlvData);
}
