/*
 * Abstract receiver that QposCallBack invokes with RESULTOK when the SDK reports that no reader
 * was detected.
 */
package com.rennemex.kdbib.mobile.qpos;

public abstract class QposDetectedCallback {
    public abstract void callback(int resultId);
    public QposDetectedCallback() {
    }
}
