/*
 * Animates a ripple: each redraw paints a circle whose radius grows by one pixel and whose alpha
 * drops by alphaDesSpeed, and a Handler message asks for the next redraw 150 ms later. When a
 * ripple ends the state resets and the next ripple waits 2000 ms. isStarting starts true, so the
 * first draw begins the cycle, and stop only ends the scheduling.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.rennemex.kdbib.R;

/**
 * 水波纹控件
 */
public class WhewView extends View {
    private Paint paint;

    private int maxWidth = 350;// 最大水波纹宽度=dynamicRadius+水波纹宽度(startWidth)
    private boolean isStarting = true;

    private int DynamicRadius = 100;// 动态圆圈半径
    private int rippleColor = getResources().getColor(R.color.t0_circle_inner_color); // 水波纹颜色

    private int alpha = 100;// 初始透明度(0-255)
    private int startWidth = 0;// 水波纹宽度
    private final int BOWEN_ANI = 290;

    private int alphaDesSpeed = 2;// 透明度递减速度

    public WhewView(Context context) {
        super(context);
        init();
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WhewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(rippleColor);
        paint.setAntiAlias(true);
    }

    /**
     * Created without a Looper, so it posts to the thread that builds the view; each message
     * causes one redraw.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BOWEN_ANI)
                invalidate();
        }

    };

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAlpha(alpha);
        // The centre sits at 40% of the height, e.g. 200 of 500.
        canvas.drawCircle(this.getWidth() / 2, (float) (this.getHeight() / 2.5), startWidth + DynamicRadius, paint);
        // With alpha 100 and speed 2, alpha reaches 0 after 50 frames at radius 150, long before
        // the 350 limit, so alpha is what ends each ripple.
        if ((startWidth + DynamicRadius > maxWidth || alpha < alphaDesSpeed)) {
            alpha = 100;
            startWidth = 0;
            if (isStarting) {
                mHandler.sendEmptyMessageDelayed(BOWEN_ANI, 2000);
            }
            return;
        } else {
            alpha -= alphaDesSpeed;
            startWidth++;
        }
        if (isStarting && ((alpha >= 0) && (startWidth + DynamicRadius <= maxWidth))) {
            mHandler.sendEmptyMessageDelayed(BOWEN_ANI, 150);
        }
    }

    public void start() {
        // Drops a pending message so that a second redraw chain does not start.
        mHandler.removeMessages(BOWEN_ANI);
        isStarting = true;
        invalidate();
    }

    /**
     * A message already queued still redraws once but schedules nothing more.
     */
    public void stop() {
        isStarting = false;
    }

    public boolean isStarting() {
        return isStarting;
    }

    public int getDynamicRadius() {
        return DynamicRadius;
    }

    public void setDynamicRadius(int dynamicRadius) {
        this.DynamicRadius = dynamicRadius;
    }

    public int getRippleColor() {
        return rippleColor;
    }

    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
    }

    public int getAlphaDesSpeed() {
        return alphaDesSpeed;
    }

    public void setAlphaDesSpeed(int alphaDesSpeed) {
        this.alphaDesSpeed = alphaDesSpeed;
    }
}
