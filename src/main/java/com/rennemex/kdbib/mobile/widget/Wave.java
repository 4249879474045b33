/*
 * Draws a filled red circle at the view's centre that grows from half to full radius while fading
 * out, driven by one ValueAnimator. start() applies the delay read from the layout attributes and
 * feeds each animated value into percent, and each change triggers a redraw.
 */
package com.rennemex.kdbib.mobile.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.rennemex.kdbib.R;

public class Wave extends View {
    private float percent;
    private Paint mPaint;
    private int height,width,radius;

    private long delay;

    public Wave(Context context) {
        super(context);
        init(null);
    }

    public Wave(Context context,@Nullable AttributeSet attrs) {
        super(context,attrs);
        init(attrs);
    }

    public Wave(Context context,@Nullable AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        // Half the shorter side keeps the full circle inside the view, e.g. 200 by 120 gives a
        // radius of 60.
        if (height>width){
            radius = width/2;
        }else {
            radius = height/2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps percent 0.5 to alpha 100, 0.7 to 60 and 1.0 to 0.
        int alpha = (int)(((1.0f-percent)/0.3f)*60);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(width/2,height/2,radius*percent,mPaint);

    }

    private void init(AttributeSet attrs){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xffff0000);
        if (attrs!=null){
            TypedArray ta = getContext().obtainStyledAttributes(attrs,R.styleable.Wave);
            // Reads the first attribute of the Wave styleable as a float and truncates it to
            // milliseconds of start delay.
            delay = (long)ta.getFloat(0,0f);
            ta.recycle();
        }

    }

    ValueAnimator va = ValueAnimator.ofFloat(0.5f,1.0f);
    {
        va.setDuration(1500);
        // Two repeats mean three runs of 1500 ms, 4500 ms in all after the delay.
        va.setRepeatCount(2);
        va.setInterpolator(new LinearInterpolator());
    }

    /**
     * Each call adds one more update listener to the same animator.
     */
    public void start(){
        va.setStartDelay(delay);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                percent = (float)animation.getAnimatedValue();
                postInvalidate();
            }
        });
        va.start();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener){
        va.addListener(listener);
    }
}
