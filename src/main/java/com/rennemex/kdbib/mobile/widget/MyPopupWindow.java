package com.rennemex.kdbib.mobile.widget;

import android.app.Activity;
import android.view.View;

/**
 * The merchant edition's pop-up menu under the name the kdbib screens import.
 */
public class MyPopupWindow extends com.rennemex.merchantedition.kdbib.mobile.widget.MyPopupWindow {

	/**
	 * Context and click listener go unchanged to the merchant edition's pop-up menu.
	 */
	public MyPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context, itemsOnClick);
	}
}
