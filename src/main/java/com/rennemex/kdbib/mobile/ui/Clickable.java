package com.rennemex.kdbib.mobile.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable stretch of text (such as the agreement title in a notice) that hands its clicks to a
 * View.OnClickListener.
 */
public class Clickable extends ClickableSpan {

	private final View.OnClickListener mListener;

	/**
	 * The listener must not be null: clicks are passed on without a check.
	 */
	public Clickable(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		mListener.onClick(v);
	}
}
