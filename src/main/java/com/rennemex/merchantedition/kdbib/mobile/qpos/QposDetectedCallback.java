/*
 * Invoked by QposCallBack when the SDK reports that no device was found.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

public abstract class QposDetectedCallback {
    public abstract void callback(int i);
}
