/*
 * Scroll view that reports no focusable descendants, by answering every focus-search request with
 * an empty list so focus lookups made through this view find nothing to move to.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class CustomScrollView extends ScrollView {
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new empty list is returned whatever the direction, so nothing is ever collected from the
     * children.
     */
    @Override

    public ArrayList<View> getFocusables(int direction) {
        return new ArrayList<>();
    }
}
