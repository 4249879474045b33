/*
 * Callback for a card check, given the result kind and its data table, both null with
 * RESULT_ERROR.
 */
package com.rennemex.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

public abstract class onReturnCheckCardResultCallback {
    public abstract void callback(int result, WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> result1);
}
