/*
 * Callback for a reader SDK error, given its error kind and message.
 */
package com.rennemex.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

public abstract class onErrorCallback {
    public abstract void callback(int result, WisePadController.Error errState, String s);
}
