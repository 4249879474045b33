/*
 * Wraps click handling so a subclass's onNoDoubleClick runs only when more than
 * MIN_CLICK_DELAY_TIME (1000 ms) has passed since the last accepted click.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.listener;

import android.view.View;

import java.util.Calendar;

/**
 * 防止用户短时间内多次点击同一控件
 */
public abstract class NoDoubleClickListener implements View.OnClickListener{
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Ignored clicks do not reset the timer.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
