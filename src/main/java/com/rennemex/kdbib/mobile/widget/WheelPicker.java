package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The scrolling wheel of the pickers (ScrollerObjectPicker, ChoiceView): the items in rows, the
 * selected one in the middle row; dragging turns the wheel (the subclass hears each item passing
 * the middle) and letting go stops on the nearest item, which is then selected.
 */
abstract class WheelPicker extends View {

	/**
	 * Five rows, so the selected item sits in the third.
	 */
	private static final int VISIBLE_ROWS = 5;

	protected final List<Object> mItems = new ArrayList<Object>();
	private int mSelected;
	/**
	 * Drag in pixels not yet turned into whole rows. It stays within about half a row, except when
	 * pushed past either end.
	 */
	private float mOffset;
	private float mLastY;
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLine = new Paint();

	WheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText.setTextAlign(Paint.Align.CENTER);
		mText.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		mLine.setColor(Color.LTGRAY);
	}

	/** The text shown for an item. */
	protected abstract String label(Object item);

	/** The wheel passes the item at index. */
	protected abstract void onSelecting(int index);

	/** The wheel stopped on the item at index. */
	protected abstract void onEndSelect(int index);

	public void setData(List<?> items) {
		mItems.clear();
		mItems.addAll(items);
		// Resets to the first item without calling onEndSelect; call setDefault to tell the
		// listener.
		mSelected = 0;
		mOffset = 0;
		invalidate();
	}

	/**
	 * Selects the item at index (as if the wheel stopped there) and tells the listener.
	 */
	public void setDefault(int index) {
		// An index out of range is ignored, and the listener is not told.
		if (index < 0 || index >= mItems.size()) {
			return;
		}
		mSelected = index;
		mOffset = 0;
		invalidate();
		onEndSelect(index);
	}

	public int getSelected() {
		return mSelected;
	}

	private float rowHeight() {
		// Before layout the height is 0, so 5 × 40 dp is used: 200 dp, i.e. 40 dp rows.
		int height = getHeight() > 0 ? getHeight() : (int) (VISIBLE_ROWS * 40 * getResources().getDisplayMetrics().density);
		return height / (float) VISIBLE_ROWS;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float row = rowHeight();
		float middle = getHeight() / 2f;
		canvas.drawLine(0, middle - row / 2, getWidth(), middle - row / 2, mLine);
		canvas.drawLine(0, middle + row / 2, getWidth(), middle + row / 2, mLine);
		for (int i = 0; i < mItems.size(); i++) {
			// Example: height 200, row 40, mSelected 2, offset 0. Item 4 is drawn at 100 + 80 =
			// 180.
			float y = middle + (i - mSelected) * row + mOffset;
			// Rows more than one row outside the view are skipped; the rest are drawn even if
			// partly cut off.
			if (y < -row || y > getHeight() + row) {
				continue;
			}
			mText.setColor(i == mSelected ? Color.BLACK : Color.GRAY);
			// Shifting by half of ascent plus descent centres the text on y rather than sitting it
			// on y.
			canvas.drawText(label(mItems.get(i)), getWidth() / 2f, y - (mText.ascent() + mText.descent()) / 2, mText);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items the touch is still consumed, but nothing is selected or reported.
		if (mItems.isEmpty()) {
			return true;
		}
		float row = rowHeight();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from taking the drag away from the wheel.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				mOffset += event.getY() - mLastY;
				// Dragging up (a negative offset) moves to later items. E.g. offset −50 with 40 px
				// rows gives round(1.25) = 1 step.
				int steps = Math.round(-mOffset / row);
				// Clamped so the wheel cannot pass the first or last item; at an end the offset
				// keeps growing until release.
				int index = Math.max(0, Math.min(mItems.size() - 1, mSelected + steps));
				if (index != mSelected) {
					// Gives back the rows moved, so the text stays under the finger: −50 + 40 =
					// −10.
					mOffset += (index - mSelected) * row;
					mSelected = index;
					onSelecting(index);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Release snaps by dropping the leftover offset, then reports the current item.
				mOffset = 0;
				invalidate();
				onEndSelect(mSelected);
				break;
			default:
				break;
		}
		// Kept after every event, DOWN included, so the first MOVE measures from the touch-down
		// point.
		mLastY = event.getY();
		return true;
	}
}
