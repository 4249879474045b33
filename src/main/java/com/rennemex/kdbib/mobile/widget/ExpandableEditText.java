package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The input field of the login, register and search forms (the screens use it as an EditText).
 */
public class ExpandableEditText extends EditText {

    /**
     * Adds nothing to EditText. The three constructors let it be built in code, inflated from a
     * layout, or inflated with a default style.
     */
    public ExpandableEditText(Context context) {
        super(context);
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
