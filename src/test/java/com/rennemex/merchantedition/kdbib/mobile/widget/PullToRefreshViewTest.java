/*
 * Robolectric tests of PullToRefreshView wrapping a two-row ListView at 480 x 800, with both
 * listeners appending to asked. drag() sends one down, five moves and an up at x = 240 through
 * dispatchTouchEvent, so the view's own interception and touch handling decide what the drag
 * means. A refresh is marked complete before the next drag is made.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The order and recharge history lists: pulling the list down asks for a refresh, pulling it up
 * for more (MeOrderScreen), unless the footer is off (MRHistory).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshViewTest {

    private PullToRefreshView view;
    private final List<String> asked = new ArrayList<String>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        view = new PullToRefreshView(context);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The view is built in code rather than inflated, so its inflation callback is invoked by
        // hand before the view is measured and laid out.
        view.onFinishInflate();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView v) {
                asked.add("refresh");
            }
        });
        view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView v) {
                asked.add("more");
            }
        });
    }

    @Test
    public void pullingDownRefreshesAndPullingUpAsksForMore() {
        // 300 px down in steps of 60 (160, 220, 280, 340, 400), starting near the top of the list.
        drag(100, 400);
        view.onHeaderRefreshComplete();
        // 300 px up, which is asserted to ask for more.
        drag(500, 200);
        view.onFooterRefreshComplete();
        // A 30 px pull down is asserted to add nothing, since the count stays at 2.
        drag(100, 130);

        assertEquals(2, asked.size());
        assertEquals("refresh", asked.get(0));
        assertEquals("more", asked.get(1));
    }

    @Test
    public void withTheFooterOffPullingUpAsksForNothing() {
        // With the footer off, the same 300 px pull up must reach neither listener.
        view.setAllowFooter(false);
        drag(500, 200);
        assertEquals(0, asked.size());
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        send(t, MotionEvent.ACTION_DOWN, fromY);
        for (int i = 1; i <= 5; i++) {
            send(t, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 5);
        }
        send(t, MotionEvent.ACTION_UP, toY);
    }

    private void send(long downTime, int action, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 240, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
