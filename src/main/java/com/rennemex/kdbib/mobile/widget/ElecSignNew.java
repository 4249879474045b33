package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;

/**
 * The signature pad of the kdbib sign screens: the merchant edition's ElecSign (strokes, stroke
 * count, the watermark the signature must cross, the bitmap handed back).
 */
public class ElecSignNew extends ElecSign {

	/**
	 * Both constructors only pass through, so the pad behaves exactly as the merchant edition's
	 * ElecSign; the two-argument one is the one a layout file uses.
	 */
	public ElecSignNew(Context context) {
		super(context);
	}

	public ElecSignNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
