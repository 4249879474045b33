/*
 * Shows each wheel item by its title and passes the wheel's moves to an optional listener: while
 * turning it gets the index with that item's title and time, and at the stop the index with the
 * item itself.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rennemex.kdbib.okhttp.responseBean.ScrollerEntity;

/**
 * The wheel of the consumption types (ScrollerEntity: title, open time, whether it is greyed out).
 */
public class ChoiceView extends WheelPicker {

	public interface OnSelectListener {
		void selecting(int id, String text, String time);

		void endSelect(int id, ScrollerEntity item);
	}

	private OnSelectListener mListener;

	public ChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	@Override
	protected String label(Object item) {
		return ((ScrollerEntity) item).getItemTitle();
	}

	@Override
	protected void onSelecting(int index) {
		if (mListener != null) {
			// Every item must be a ScrollerEntity, or this cast throws ClassCastException.
			ScrollerEntity item = (ScrollerEntity) mItems.get(index);
			mListener.selecting(index, item.getItemTitle(), item.getItemTime());
		}
	}

	@Override
	protected void onEndSelect(int index) {
		if (mListener != null) {
			mListener.endSelect(index, (ScrollerEntity) mItems.get(index));
		}
	}
}
