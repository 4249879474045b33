package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The root of the login screen (its layout names this class).
 */
public class LinearLayout extends android.widget.LinearLayout {

	/**
	 * Shares the platform's name. Files of this package that import android.widget.LinearLayout,
	 * like SelectPicPopupWindow, get the platform class instead.
	 */
	public LinearLayout(Context context) {
		super(context);
	}

	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
