/*
 * Builds on the wheel picker by giving each item a text label and an id, and passes the wheel's
 * selecting and end-of-selection events to one listener with the index, id and text. Items of
 * either edition's DialogListViewEntity, or of ScrollerEntity, supply their own id and text. Any
 * other object uses String.valueOf for both.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rennemex.kdbib.okhttp.responseBean.ScrollerEntity;

/**
 * A wheel of named items with ids (provinces and cities, banks, days of the month): the list
 * items of either edition (DialogListViewEntity), or ScrollerEntity; anything else shows as its
 * text.
 */
public class ScrollerObjectPicker extends WheelPicker {

	/**
	 * selecting fires while a drag moves the wheel past items; endSelect fires when the finger
	 * lifts, the touch is cancelled or setDefault picks an item.
	 */
	public interface OnSelectListener {
		void selecting(int index, String id, String text);

		void endSelect(int index, String id, String text);
	}

	private OnSelectListener mListener;

	public ScrollerObjectPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	@Override
	protected String label(Object item) {
		// The kdbib type is checked before the merchant edition's type. Any other object falls
		// through to ScrollerEntity and then to its string form, so a null item shows as "null".
		if (item instanceof com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity) {
			return ((com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity) item).getText();
		}
		if (item instanceof com.rennemex.merchantedition.kdbib.mobile.client.bean.extra.DialogListViewEntity) {
			return ((com.rennemex.merchantedition.kdbib.mobile.client.bean.extra.DialogListViewEntity) item).getText();
		}
		if (item instanceof ScrollerEntity) {
			return ((ScrollerEntity) item).getItemTitle();
		}
		return String.valueOf(item);
	}

	/**
	 * Uses the same type checks as label, so the id and text given to the listener come from the
	 * same object. A ScrollerEntity gives getId here but getItemTitle for its text.
	 */
	private String id(Object item) {
		if (item instanceof com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity) {
			return ((com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity) item).getId();
		}
		if (item instanceof com.rennemex.merchantedition.kdbib.mobile.client.bean.extra.DialogListViewEntity) {
			return ((com.rennemex.merchantedition.kdbib.mobile.client.bean.extra.DialogListViewEntity) item).getId();
		}
		if (item instanceof ScrollerEntity) {
			return ((ScrollerEntity) item).getId();
		}
		return String.valueOf(item);
	}

	@Override
	protected void onSelecting(int index) {
		// Without a listener the item is not looked up. The wheel clamps the index to the list
		// during drags, and setDefault checks its bounds.
		if (mListener != null) {
			Object item = mItems.get(index);
			mListener.selecting(index, id(item), label(item));
		}
	}

	@Override
	protected void onEndSelect(int index) {
		if (mListener != null) {
			Object item = mItems.get(index);
			mListener.endSelect(index, id(item), label(item));
		}
	}
}
