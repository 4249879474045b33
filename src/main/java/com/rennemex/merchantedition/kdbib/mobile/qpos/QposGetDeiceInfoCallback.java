/*
 * Receives QposCallBack's device-ID result: RESULTOK and the SDK's ID table.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import java.util.Hashtable;

public abstract  class QposGetDeiceInfoCallback {
   public abstract void callback(int i, Hashtable<String, String> hashtable);
}
