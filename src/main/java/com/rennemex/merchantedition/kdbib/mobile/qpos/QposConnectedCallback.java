/*
 * Receives connection events from QposCallBack, which always passes RESULTOK as the argument.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

public abstract class QposConnectedCallback {
     public abstract void callback(int i);
}
