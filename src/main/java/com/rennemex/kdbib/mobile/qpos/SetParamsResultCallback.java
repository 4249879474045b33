/*
 * Abstract receiver for set-params results; QposCallBack passes it RESULTOK, the SDK success flag
 * and the SDK detail table.
 */
package com.rennemex.kdbib.mobile.qpos;

import java.util.Hashtable;

public abstract class SetParamsResultCallback {


    public abstract void callback(int resultId, boolean resultBool, Hashtable<String, Object> result);

    public SetParamsResultCallback() {
    }
}
