/*
 * Abstract receiver that QposCallBack invokes with RESULTOK when the reader connects.
 */
package com.rennemex.kdbib.mobile.qpos;

public abstract class QposConnectedCallback {
    public abstract void callback(int resultId);
    public QposConnectedCallback() {
    }
}
