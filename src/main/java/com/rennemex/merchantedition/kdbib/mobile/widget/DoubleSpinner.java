/*
 * A LinearLayout that, once inflated from XML, inflates the me_layout_object_picker2 layout into
 * itself and exposes that layout's two ScrollerObjectPicker children, a parent picker and a sub
 * picker, for callers to configure.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;

public class DoubleSpinner extends LinearLayout {

    private ScrollerObjectPicker mParentPicker;

    private ScrollerObjectPicker mSubPicker;

    public DoubleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleSpinner(Context context) {
        super(context);
    }

    /**
     * Runs only when this view is created by XML inflation; a view built with a constructor in
     * code never looks up the pickers, so both getters return null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.me_layout_object_picker2, this);
        mParentPicker=(ScrollerObjectPicker) this.findViewById(R.id.object_picker);
        mSubPicker=(ScrollerObjectPicker) this.findViewById(R.id.sub_object_picker);
    }

    public ScrollerObjectPicker getParentPicker() {
        return mParentPicker;
    }

    public ScrollerObjectPicker getSubPicker() {
        return mSubPicker;
    }
}
