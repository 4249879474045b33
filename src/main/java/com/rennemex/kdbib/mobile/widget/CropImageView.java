package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it; dragging its lower right corner resizes it unless the frame is held (setIsHold(true) keeps
 * the size it was given). getCropImage gives the part of the picture under the frame.
 */
public class CropImageView extends View {

	/**
	 * Pixels: the grab area around the lower right corner, and the smallest width and height a
	 * resize leaves.
	 */
	private static final int CORNER = 48;

	private final Paint mShade = new Paint();
	private final Paint mFrame = new Paint();
	private Drawable mDrawable;
	private final Rect mImage = new Rect();
	private final RectF mCrop = new RectF();
	private int mCropWidth, mCropHeight;
	private boolean mHold;
	private boolean mResizing;
	private float mLastX, mLastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Black at alpha 0x99, darkening everything outside the frame.
		mShade.setColor(0x99000000);
		mFrame.setColor(Color.WHITE);
		mFrame.setStyle(Paint.Style.STROKE);
		mFrame.setStrokeWidth(3);
	}

	public void setIsHold(boolean hold) {
		mHold = hold;
	}

	/**
	 * The picture to crop and the size of the frame, in pixels of the view.
	 */
	public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
		mDrawable = drawable;
		mCropWidth = cropWidth;
		mCropHeight = cropHeight;
		layoutPicture();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPicture();
	}

	private void layoutPicture() {
		// Before the first layout the size is 0; onSizeChanged runs this again once it is known.
		if (mDrawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Fits the whole picture: a 1000x500 picture in a 500x500 view gets scale 0.5 and lies
		// 500x250 at top 125.
		float scale = Math.min(getWidth() / (float) mDrawable.getIntrinsicWidth(),
				getHeight() / (float) mDrawable.getIntrinsicHeight());
		int w = Math.round(mDrawable.getIntrinsicWidth() * scale);
		int h = Math.round(mDrawable.getIntrinsicHeight() * scale);
		mImage.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		mDrawable.setBounds(mImage);
		// The frame shrinks to fit the picture and is centered again on every layout, so a moved
		// or resized frame is reset.
		float cw = Math.min(mCropWidth, w), ch = Math.min(mCropHeight, h);
		mCrop.set(mImage.centerX() - cw / 2, mImage.centerY() - ch / 2, mImage.centerX() + cw / 2,
				mImage.centerY() + ch / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawable == null) {
			return;
		}
		mDrawable.draw(canvas);
		canvas.drawRect(0, 0, getWidth(), mCrop.top, mShade);
		canvas.drawRect(0, mCrop.bottom, getWidth(), getHeight(), mShade);
		canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mShade);
		canvas.drawRect(mCrop.right, mCrop.top, getWidth(), mCrop.bottom, mShade);
		canvas.drawRect(mCrop, mFrame);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mResizing = !mHold && Math.abs(x - mCrop.right) < CORNER && Math.abs(y - mCrop.bottom) < CORNER;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - mLastX, dy = y - mLastY;
				if (mResizing) {
					// The corner stays inside the picture and at least CORNER from the left and
					// top edges.
					mCrop.right = Math.max(mCrop.left + CORNER, Math.min(mImage.right, mCrop.right + dx));
					mCrop.bottom = Math.max(mCrop.top + CORNER, Math.min(mImage.bottom, mCrop.bottom + dy));
				} else {
					// The shift is clamped so the whole frame stays inside the picture.
					dx = Math.max(mImage.left - mCrop.left, Math.min(mImage.right - mCrop.right, dx));
					dy = Math.max(mImage.top - mCrop.top, Math.min(mImage.bottom - mCrop.bottom, dy));
					mCrop.offset(dx, dy);
				}
				invalidate();
				break;
			default:
				break;
		}
		// Kept on every event, DOWN included, so the first move is measured from the touch-down
		// point.
		mLastX = x;
		mLastY = y;
		// Consumes every touch; without that, no move events would arrive.
		return true;
	}

	/**
	 * The part of the picture under the frame, at the size it has on screen.
	 */
	public Bitmap getCropImage() {
		// At least 1x1, because Bitmap.createBitmap throws on a zero size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(mCrop.width())),
				Math.max(1, Math.round(mCrop.height())), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The frame's top left becomes the origin; the drawable keeps its screen bounds, so the
		// result has screen scale, not the picture's own pixels.
		canvas.translate(-mCrop.left, -mCrop.top);
		if (mDrawable != null) {
			mDrawable.draw(canvas);
		}
		return bitmap;
	}
}
