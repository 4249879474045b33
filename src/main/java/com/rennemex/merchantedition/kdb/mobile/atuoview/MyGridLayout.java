package com.rennemex.merchantedition.kdb.mobile.atuoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

/**
 * A grid of three equal columns whose cells come from a GridAdatper; the flow recharge screen
 * shows its plans in it and hears a tap on a cell through OnItemClickListener.
 */
public class MyGridLayout extends GridLayout {
    private static final int COLUMNS = 3;

    public interface GridAdatper {
        int getCount();

        View getView(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public MyGridLayout(Context context) {
        this(context, null);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(COLUMNS);
    }

    /** Adds one cell per position of the adapter, after the cells already there. */
    public void setGridAdapter(GridAdatper adapter) {
        // Cells are appended, not replaced; a second call adds a second set.
        for (int i = 0; i < adapter.getCount(); i++) {
            // A zero width with column weight 1 makes the three columns share the width equally.
            LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(adapter.getView(i), params);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Only the cells already added get the listener, so call this after setGridAdapter. The
        // position is the child index, which matches the adapter position only if the grid started
        // empty.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }
    }
}
