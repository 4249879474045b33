/*
 * Clips the picture's drawing to a rounded rectangle the size of the view, with an 8 dp corner
 * radius. The clip path is rebuilt on every draw, so changes in size and density are picked up.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture with rounded corners (the photos of the ID card and the merchant).
 */
public class RoundImageView extends ImageView {

	private final Path mClip = new Path();
	private final RectF mBounds = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Converts 8 dp to pixels; on a screen with density 3 the radius is 24 px.
		float radius = 8 * getResources().getDisplayMetrics().density;
		mBounds.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		mClip.addRoundRect(mBounds, radius, radius, Path.Direction.CW);
		// Saving and restoring around the clip keeps it from affecting later drawing on the same
		// canvas.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
