/*
 * Abstract callback that receives an integer code and a string-to-string table of device
 * information.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import java.util.Hashtable;

public abstract class onReturnDeviceInfoCallback {

    public abstract void callback(final int code, final Hashtable<String,String> reslut);
}
