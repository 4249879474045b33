/*
 * Abstract callback that receives an integer code, a WisePadController error value and a text
 * description.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

public abstract class onErrorCallback {

    public abstract void callback(int code, WisePadController.Error errorInfo, String description);
}
