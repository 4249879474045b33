/*
 * Abstract receiver to which QposCallBack hands RESULTOK and the reader's id table from
 * onQposIdResult.
 */
package com.rennemex.kdbib.mobile.qpos;

import java.util.Hashtable;

public abstract class QposGetDeiceInfoCallback {


    public abstract void callback(int resultId, Hashtable<String, String> deviceInfo);

    public QposGetDeiceInfoCallback() {
    }
}
