/*
 * An ExpandableListView that measures itself to the full height of its rows, so it can sit inside
 * a scrolling parent without being clipped to a single row's height.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 支持Scrollview嵌套listview
 *
 */
public class MyExpandableListView extends ExpandableListView{

    public MyExpandableListView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size the 30 size bits of a MeasureSpec can hold;
        // with AT_MOST, the list sizes itself to all of its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
