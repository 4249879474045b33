/*
 * Holds one ScrollerObjectPicker, full width and as tall as its content; callers fill and read it
 * through getChooser.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;

/**
 * One picker in a box, the single-column sibling of DoubleSpinner.
 */
public class SingleSpinner extends LinearLayout {

    private final ScrollerObjectPicker mChooser;

    public SingleSpinner(Context context) {
        this(context, null);
    }

    public SingleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A null AttributeSet is passed, so the attributes given to SingleSpinner in a layout do
        // not reach the picker.
        mChooser = new ScrollerObjectPicker(context, null);
        addView(mChooser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ScrollerObjectPicker getChooser() {
        return mChooser;
    }
}
