/*
 * Abstract callback that receives an integer code together with a TLV string.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

public abstract class onRequestOnlineProcessCallback {

    public abstract void callback(final int code,final String tlv);
}
