/*
 * Callback receiving the reader's device info table, which is null with RESULT_ERROR.
 */
package com.rennemex.kdbib.mobile.bbpos;

import java.util.Hashtable;

public abstract class onReturnDeviceInfoCallback {
    public abstract void callback(int result, Hashtable<String, String> deviceInfoData);
}
