/*
 * Serializable abstract entry with a string id and a display text, which subclasses store and
 * return through the four accessors.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.extra;

import java.io.Serializable;

public abstract class DialogListViewEntity implements Serializable {
    public abstract String getId();

    public abstract void setId(String id);

    public abstract String getText();

    public abstract void setText(String t);
}
