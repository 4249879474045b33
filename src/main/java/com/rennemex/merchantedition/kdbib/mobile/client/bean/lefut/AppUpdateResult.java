/*
 * Update check result: updateType holds one of the three int constants below, and updateUrl
 * carries a URL String.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class AppUpdateResult {
    public int updateType ;
    public String updateUrl;

    public final static int UPDATE_NONE = 0;
    public final static int UPDATE_OPTIONAL = 1;
    public final static int UPDATE_FORCE = 2;
}
