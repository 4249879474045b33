/*
 * Holds a title String with an int type and an int icon id.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class SearchFuncVO {

    public String title;
    public int type;
    public int iconId;
}
