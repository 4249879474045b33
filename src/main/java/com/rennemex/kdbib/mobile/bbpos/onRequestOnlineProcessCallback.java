/*
 * Callback for the reader's online-processing request, carrying its TLV data.
 */
package com.rennemex.kdbib.mobile.bbpos;

public abstract class onRequestOnlineProcessCallback {
    public abstract void callback(int result, String tlv);
}
