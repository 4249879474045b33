/*
 * Callback for the reader's PIN entry request, given the PIN entry source.
 */
package com.rennemex.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

public abstract class onRequestPinEntryCallback {
    public abstract void callback(int result, WisePadController.PinEntrySource source);
}
