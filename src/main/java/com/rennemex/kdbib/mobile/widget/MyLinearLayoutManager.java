package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical layout of the credit card offers list.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

	/**
	 * The one-argument LinearLayoutManager lays items out vertically and not reversed.
	 */
	public MyLinearLayoutManager(Context context) {
		super(context);
	}
}
