/*
 * Receives QposCallBack's parameter-setting result: RESULTOK, the device's success flag, and its
 * config table.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import java.util.Hashtable;

public abstract class SetParamsResultCallback {

    public abstract void callback(int i , boolean result, Hashtable<String, Object> configInfo);
}
