/*
 * Abstract serializable contract for a list entry whose text and id are both read and written only
 * through accessors.
 */
package com.rennemex.kdbib.mobile.client.bean.extra;

import java.io.Serializable;

public abstract class DialogListViewEntity implements Serializable{

	public abstract String getText();

	public abstract void setText(String text);

	public abstract String getId();

	public abstract void setId(String id);

}
