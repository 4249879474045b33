/*
 * Describes one function entry with an id, title, icon and content URLs, types, sort order and two
 * icon sources.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MeMerchantFuncVO implements Serializable {
	private static final long serialVersionUID = 1L;
	public String funcId;
    public String title;
    public String iconUrl;
    public String contentUrl;
    public String funcType;
    public int busType;
    public String sortNo;
    /**
     * Drawable is not Serializable, so transient keeps serialization from failing; after
     * deserialization this field is null, while iconId and iconUrl are kept.
     */
    public transient Drawable iconDrawable;
    public int iconId;
}
