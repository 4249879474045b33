/*
 * Abstract callback that receives an integer code, a WisePadController card-check result and a
 * string-to-string table of decoded data.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

public abstract class onReturnCheckCardResultCallback {

    public abstract void callback(final int code, final WisePadController.CheckCardResult checkCardResult, final Hashtable<String,String> decodeData);
}
