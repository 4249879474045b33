/*
 * Layout that inflates a pair of pickers into itself and exposes them. The two pickers are looked
 * up only once XML inflation finishes, so both getters return null until onFinishInflate has run,
 * including when the view is constructed in code.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.rennemex.kdbib.R;

public class DoubleSpinner extends LinearLayout {
    private ScrollerObjectPicker mParentPicker;
    private ScrollerObjectPicker mSubPicker;

    public DoubleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleSpinner(Context context) {
        super(context);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The picker layout is added as children of this view, so the ids below are found inside
        // it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_object_picker2, this);
        mParentPicker = (ScrollerObjectPicker) findViewById(R.id.object_picker);
        mSubPicker = (ScrollerObjectPicker) findViewById(R.id.sub_object_picker);
    }

    public ScrollerObjectPicker getParentPicker() {
        return mParentPicker;
    }

    public ScrollerObjectPicker getSubPicker() {
        return mSubPicker;
    }
}
