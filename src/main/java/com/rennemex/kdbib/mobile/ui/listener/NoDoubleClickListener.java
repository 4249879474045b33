/*
 * Runs a subclass's click handling only when more than MIN_CLICK_DELAY_TIME milliseconds have
 * passed since the last accepted click: onClick filters, and onNoDoubleClick receives what passes.
 */
package com.rennemex.kdbib.mobile.ui.listener;

import android.view.View;

import java.util.Calendar;

/**
 * 防止连续点击的抽象类，用于防止用户在短时间内多次点击同一个按钮,实现了OnClickListener接口
 */

public abstract class NoDoubleClickListener implements View.OnClickListener {
    //默认最小点击时间
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    //上次点击时间
    //初始化
    private long lastClickTime = 0;

    /**
     * Because lastClickTime starts at 0, the first click passes, and rejected clicks leave the
     * time unchanged. For example, after a click accepted at 5000, a click at 6000 is dropped and
     * one at 6001 is accepted.
     */
    @Override
    public void onClick(View v) {
        //获取日历
        Calendar c = Calendar.getInstance();
        //获得此刻时间
        long currentTime = c.getTimeInMillis();
        //判断如果此刻时间-上次点击的时间>MIN_CLICK_DELAY_TIME，则可以继续
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            //重新赋值上次点击时间
            lastClickTime = currentTime;
            //继承该抽象类后，需实现这个方法
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
