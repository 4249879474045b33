/*
 * Grid view that sizes itself to its full content height, so it can sit inside a scrolling parent.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.copyWxaddImg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 
 *  类说明  自己继承一个gridview
 *
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a MeasureSpec.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
