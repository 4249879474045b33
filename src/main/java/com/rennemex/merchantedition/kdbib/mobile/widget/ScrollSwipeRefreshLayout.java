/*
 * Swipe-refresh layout that stops intercepting touches once a gesture has travelled clearly more
 * sideways than vertically, so the child view keeps those moves.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
    private float xDistance, yDistance, xLast, yLast;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The totals restart on each press, so the distances measure a single gesture.
                yDistance = 0;
                xDistance = 0;
                // 记录手指按下的位置
                xLast = ev.getX();
                yLast = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 记录手指移动的距离
                float curX = ev.getX();
                float curY = ev.getY();
                // Absolute steps accumulate, so a back-and-forth swipe counts in full: right 30
                // then left 30 adds 60.
                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                // 更新坐标
                xLast = curX;
                yLast = curY;
                float a = Math.abs(xDistance) - Math.abs(yDistance);
                // When horizontal travel exceeds vertical travel by more than 50 pixels, the
                // method returns false without consulting the parent logic. Otherwise the refresh
                // layout decides as usual.
                if (a > 50) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
