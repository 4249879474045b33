/*
 * Abstract callback that receives an integer code and the WisePadController PIN entry source.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

public abstract class onRequestPinEntryCallback {

    public abstract void callback(final int code, final WisePadController.PinEntrySource pinEntrySource);
}
