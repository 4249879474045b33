/*
 * Draws a circular progress arc that spins while loading, then draws a check mark one stroke at a
 * time once progress reaches 100. Progress comes in through setProgress. When animation is on, a
 * runnable on a shared main-thread handler redraws every 12 ms, turning the arc's start by 10
 * degrees, and stops at 100 after telling the loading callback. onLayout sizes the arc's square
 * and its gradient. onDraw draws the arc and then the tick, whose per-frame state lives in fields
 * and whose last step fires the hook callback.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.rennemex.kdbib.R;

/**
 * 圆形进度条，进度满时画钩
 */
public class CircleProgressBar extends View {

    /**
     * Progress value that counts as complete; the arc's sweep is the progress divided by this,
     * scaled to mCpbMaxAngle.
     */
    private static final float MAX_PROGRESS = 100f;

    private int mCpbForegroundColor = 0xFFFFFFFF;

    private int mCpbProgressTextColor;

    private int mCpbStrokeWidth = 8;

    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at the top.
     */
    private int mCpbStartAngle = -90;

    private int mCpbMaxAngle = 360;

    private boolean mCpbNeedAnim = true;

    private boolean mCpbNeedShowText = true;

    /**
     * Rotation added to the start angle; each animation frame adds 10 degrees, so the arc spins
     * while loading.
     */
    private int mAngleStep = 0;

    private int mCurrentProgress = 0;

    private RectF mBackgroundRectF;

    private RectF mForegroundRectF;

    private RectF mTextRectF;

    private RectF mWholeRectF;

    private int mMinWidth;

    private Context mContext;

    private Paint mCpbForegroundPaint;

    private Paint mCpbBackgroundPaint;

    private Paint mCpbTextPaint;

    private Paint mCpbWholeBackgroundPaint;

    /**
     * Static, so all instances share one handler on the main looper; posted runnables run on the
     * UI thread and are removed per runnable object, so one view does not cancel another's frames.
     */
    private static Handler mHandler = new Handler(
            Looper.getMainLooper());

    private AnimRunnable mAnimRunnable;

    private int[] mColorScheme;

    private LoadingCallBack mLoadingCallBack;

    public static interface LoadingCallBack {
        /**
         * 加载结束
         */
        public void loadingComplete(View view);
    }

    private DrawHookCallBack mdrawHookCallBack;

    public static interface DrawHookCallBack {
        /**
         * 画钩结束
         */
        public void drawHookComplete();
    }

    private Paint paint;
    /**
     * Growth in pixels of the tick's first stroke and the end offset of its second stroke, kept
     * across frames so each onDraw extends the tick by one pixel.
     */
    private int line1_x = 0;
    private int line1_y = 0;
    private int line2_x = 0;
    private int line2_y = 0;
    /**
     * Tick geometry set by initHookPaint: center is half the width, center1 is the tick's left x a
     * fifth of the width left of center, and radius is half the width less 5.
     */
    private int center = 0;
    private int center1 = 0;
    private int radius = 0;



    public CircleProgressBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        parseAttributes(attrs);
        init();
    }

	/**
	 * Attributes are read by position in R.styleable.CircleProgressBar, so these indexes must
	 * follow that styleable's attribute order.
	 */
	private void parseAttributes(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);

        mCpbForegroundColor = typedArray.getColor(1, mCpbForegroundColor);

        mCpbProgressTextColor = typedArray.getColor(5, mCpbProgressTextColor);

        mCpbStrokeWidth = typedArray.getInt(7, mCpbStrokeWidth);

        mCpbStartAngle = typedArray.getInt(6, mCpbStartAngle);

        mCpbMaxAngle = typedArray.getInt(2, mCpbMaxAngle);

        mCpbNeedShowText = typedArray.getBoolean(4, mCpbNeedShowText);

        mCpbNeedAnim = typedArray.getBoolean(3, mCpbNeedAnim);

        // Animation stays on only when the max angle is a whole number of turns: 360 or 720 keep
        // it, 270 turns it off.
        mCpbNeedAnim = (mCpbMaxAngle % 360 == 0) && mCpbNeedAnim;

        // A text color of 0, which is what remains when the attribute is missing, falls back to
        // the foreground color; setShader relies on this equality.
        mCpbProgressTextColor = (mCpbProgressTextColor == 0) ? mCpbForegroundColor : mCpbProgressTextColor;
        
        typedArray.recycle();
    }

    /**
     * Only the foreground paint and the rects are built here; the hook paint is built in onDraw
     * because it needs the laid-out width.
     */
    private void init() {
        initProgressForegroundPaint();
        initRectF();
        initAnim();
    }

    private void initWholeBackgroundPaint() {
        mCpbWholeBackgroundPaint = new Paint();
        mCpbWholeBackgroundPaint.setAntiAlias(true);
    }

    @SuppressWarnings("unused")
    private void initProgressBackgroundPaint() {
        mCpbBackgroundPaint = new Paint();
        mCpbBackgroundPaint.setAntiAlias(true);
        mCpbBackgroundPaint.setStyle(Paint.Style.STROKE);
        mCpbBackgroundPaint.setStrokeWidth(mCpbStrokeWidth);
    }

    private void initProgressForegroundPaint() {
        mCpbForegroundPaint = new Paint();
        mCpbForegroundPaint.setAntiAlias(true);
        mCpbForegroundPaint.setDither(true);
        mCpbForegroundPaint.setStyle(Paint.Style.STROKE);
        mCpbForegroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mCpbForegroundPaint.setStrokeWidth(mCpbStrokeWidth);
        mCpbForegroundPaint.setColor(mCpbForegroundColor);
    }

    private void initHookPaint() {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        center = getWidth() / 2;
        center1 = center - getWidth() / 5;
        radius = (getWidth() / 2) - 5;
    }

    private void initRectF() {
        mForegroundRectF = new RectF();
        mTextRectF = new RectF();
    }

    /**
     * The runnable exists only when animation is enabled, and startAnimIfNeed posts it only under
     * the same flag.
     */
    private void initAnim() {
        if (mCpbNeedAnim) {
            mAnimRunnable = new AnimRunnable();
        }
    }

    /**
     * The gradient runs diagonally across the arc's square, from the top-left corner to mMinWidth
     * minus half the stroke; with no colors the paint keeps its solid color.
     */
    private void initShader() {
        Shader shader = null;
        if (mColorScheme != null && mColorScheme.length != 0) {
            shader = new LinearGradient(0.0f, 0.0f, mMinWidth - mCpbStrokeWidth / 2,
                    mMinWidth - mCpbStrokeWidth / 2, mColorScheme, null, Shader.TileMode.CLAMP);
        }

        if (shader != null) {
            setShader(shader);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure pass cancels any pending animation frame and restarts it while progress is
        // below 100, so the loop never runs twice at once.
        startAnimIfNeed();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The arc uses a square with the smaller side, anchored at the top-left and inset by
            // half the stroke so the stroke stays inside. Example: 200 x 150 with stroke 8 gives
            // rect (4, 4, 146, 146).
            mMinWidth = Math.min(getWidth(), getHeight());

            int left0 = mCpbStrokeWidth / 2;
            int top0 = mCpbStrokeWidth / 2;

            int right0 = mMinWidth - mCpbStrokeWidth / 2;
            int bottom0 = mMinWidth - mCpbStrokeWidth / 2;

            mForegroundRectF.set(left0, top0, right0, bottom0);
            // Rebuilt here because the gradient's end point depends on mMinWidth.
            initShader();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed every frame so the tick geometry follows the current width.
        initHookPaint();
        drawCpbForeground(canvas);

        // The int progress is widened to float, so only exactly 100 draws the tick.
        if (mCurrentProgress==MAX_PROGRESS) {

            drawTick(canvas);
        }

    }

    @SuppressWarnings("unused")
	private void drawTick(Canvas canvas) {
        // The first stroke grows one pixel down-right per frame until it reaches a third of
        // radius. Example: width 100 gives center 50, center1 30 and radius 45, so this stroke
        // ends near (47, 67).
        if (line1_x < radius / 3) {
            line1_x++;
            line1_y++;
        }

        canvas.drawLine(center1, center, center1 + line1_x + 2,
                center + line1_y + 2, paint);

        // At the corner the second stroke starts where the first ended, and line1 steps past
        // radius/3 so this branch runs only once.
        if (line1_x == radius / 3) {
            line2_x = line1_x;
            line2_y = line1_y;
            line1_x++;
            line1_y++;
        }
        // The second stroke grows one pixel up-right per frame until line2_x passes radius; with
        // radius 45 it stops at 46 and ends near (76, 34).
        if (line1_x >= radius / 3 && line2_x <= radius) {
            line2_x++;
            line2_y--;
        }
        canvas.drawLine(center1 + line1_x - 2, center + line1_y + 1,
                center1 + line2_x, center + line2_y, paint);

        // line2_x equals radius on a single frame, so the hook callback fires once per drawn tick.
        if (line2_x == radius) {
            if (mdrawHookCallBack != null) {
                mdrawHookCallBack.drawHookComplete();
            }
        }

        // Requests the next frame, so the tick keeps growing without the animation runnable.
        postInvalidate();
    }

    @SuppressWarnings("unused")
	private void drawProgressText(Canvas canvas) {
        if (!mCpbNeedShowText) {
            return;
        }
        String targetString = String.valueOf(mCurrentProgress);
        int textSize = (int) ((mMinWidth - mCpbStrokeWidth * 2) / 2.5);
        mCpbTextPaint.setTextSize(textSize);
        Paint.FontMetrics fm = mCpbTextPaint.getFontMetrics();
        float textHeight = (float) Math.ceil(fm.descent - fm.top);
        float textLength = mCpbTextPaint.measureText(targetString);
        float left = (mMinWidth - textLength) / 2.0f;
        float bottom = (mMinWidth - textHeight) / 2.0f;
        canvas.drawText("ok", left, bottom + textSize, mCpbTextPaint);
    }

    private void drawCpbForeground(Canvas canvas) {
        // Sweep is progress / 100 * max angle, truncated: progress 25 with 360 gives 90 degrees.
        // The start angle shifts by mAngleStep.
        canvas.drawArc(mForegroundRectF, mCpbStartAngle + mAngleStep, (int) (mCurrentProgress / MAX_PROGRESS * mCpbMaxAngle),
                false, mCpbForegroundPaint);
    }

    @SuppressWarnings("unused")
	private void drawCpbWholeBackground(Canvas canvas) {
        canvas.drawCircle(mForegroundRectF.centerX(), mForegroundRectF.centerY(), mForegroundRectF.height() / 2.0f, mCpbWholeBackgroundPaint);
    }

    @SuppressWarnings("unused")
	private void drawCpbBackground(Canvas canvas) {
        canvas.drawArc(mBackgroundRectF, mCpbStartAngle, mCpbMaxAngle, false, mCpbBackgroundPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the queued frame so the static handler stops redrawing a detached view.
        if (mAnimRunnable != null) {
            mHandler.removeCallbacks(mAnimRunnable);
        }
    }

    private void startAnimIfNeed() {
        if (mAnimRunnable != null) {
            mHandler.removeCallbacks(mAnimRunnable);
        }
        // Nothing is posted once progress is at 100, so a finished bar stays still.
        if (mCpbNeedAnim && mCurrentProgress < MAX_PROGRESS) {
            mHandler.post(mAnimRunnable);
        }
    }

    private void setShader(Shader shader) {
        mCpbForegroundPaint.setShader(shader);
        // The text paint shares the gradient only when the text color was left to default to the
        // foreground color.
        if (mCpbProgressTextColor == mCpbForegroundColor && mCpbNeedShowText && mCpbTextPaint != null) {
            mCpbTextPaint.setShader(shader);
        }
    }

    /**
     * Runs on the main thread every 12 ms while progress is below 100.
     */
    private class AnimRunnable implements Runnable {

        @Override
        public void run() {
            // At or above 100 the progress is pinned to 100, one last frame is drawn, no further
            // frame is posted and the loading callback is told.
            if (mCurrentProgress >= MAX_PROGRESS) {
                mCurrentProgress = 100;
                invalidateView();
                mHandler.removeCallbacks(this);
                if (mLoadingCallBack != null) {
                	
                    mLoadingCallBack.loadingComplete(CircleProgressBar.this);
                }
            } else {
                invalidateView();
                // Reposting itself keeps the loop alive; at 10 degrees per 12 ms the arc turns
                // about 830 degrees per second.
                mHandler.postDelayed(this, 12);
            }
        }

        private void invalidateView() {
            mAngleStep += 10;
            invalidate();

        }
    }

    public void invalidateUi() {
        // invalidate must run on the UI thread, while postInvalidate queues the redraw from any
        // other thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }


    public void setProgress(int progress) {
        // Values above 100 are capped; lower values, negatives included, are stored as given. With
        // animation on, the running loop shows the new value on its next frame.
        mCurrentProgress = (progress > 100) ? 100 : progress;
        if (!mCpbNeedAnim) {
            invalidateUi();
        }
    }

    /**
     * Applied to the paint at once by initShader, and again when the size changes.
     */
    public void setColorScheme(int... colorSchemeColors) {
        mColorScheme = colorSchemeColors;
        initShader();
    }

    public void setLoadingCallBack(LoadingCallBack loadingCallBack) {
        mLoadingCallBack = loadingCallBack;
    }

    public void setDrawHookCallBack(DrawHookCallBack drawHookCallBack) {
        mdrawHookCallBack = drawHookCallBack;
    }
}
