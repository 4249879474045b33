/*
 * Robolectric tests of GestureLockViewGroup in its unlock and set modes. The listener appends each
 * onGestureEvent as a "matched/tryTimes" string to events, so a test checks the whole sequence at
 * once. draw() presses the first cell, moves through the rest, lifts on the last and then calls
 * reset(), so every pattern starts from a cleared pad.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The gesture lock's pattern check, as UIGestureLock (unlocking) and UIGestureSet (setting a new
 * gesture) use it: the pad is 300 x 300, so cell n has its centre at (50 + 100 * (n % 3),
 * 50 + 100 * (n / 3)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureLockViewGroupTest {

    private GestureLockViewGroup pad;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        pad = new GestureLockViewGroup(RuntimeEnvironment.getApplication());
        pad.layout(0, 0, 300, 300);
        pad.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
            @Override
            public void onBlockSelected(int cId) {
            }

            @Override
            public void onGestureEvent(boolean matched, int tryTimes) {
                events.add(matched + "/" + tryTimes);
            }
        });
    }

    @Test
    public void unlockingComparesWithTheAnswerAndAWrongPatternCostsATry() {
        pad.setAnswer(Arrays.asList(0, 1, 2, 5, 8));
        pad.setUnMatchExceedBoundary(5);

        draw(0, 1, 2, 5, 8);
        draw(0, 1, 2, 5);
        draw(8, 5, 2, 1, 0);

        // Trace with a boundary of 5: the full answer reports 5, the shortened pattern 4 and the
        // reversed one 3, so both a prefix and the right cells in the wrong order count as misses.
        assertEquals(Arrays.asList("true/5", "false/4", "false/3"), events);
    }

    @Test
    public void withNoTriesLeftThePadTakesNoMorePatterns() {
        pad.setAnswer(Arrays.asList(0, 4, 8));
        pad.setUnMatchExceedBoundary(1);

        draw(2, 4, 6);
        draw(0, 4, 8);

        // One miss with a boundary of 1 leaves 0 tries, and the right pattern drawn after it gives
        // no event at all.
        assertEquals(Arrays.asList("false/0"), events);
    }

    @Test
    public void settingTakesTheFirstPatternAsAnswerAndChecksTheSecondAgainstIt() {
        pad.setInitPwd(true);
        pad.setUnMatchExceedBoundary(5);

        draw(0, 3, 6, 7, 8);
        assertEquals(Arrays.asList(0, 3, 6, 7, 8), pad.getAnswer());
        draw(0, 3, 6, 7, 8);

        // a second pattern that differs, after starting over
        pad.clearAnswer();
        // Set again after clearAnswer so the asserted counts of the second round start from 5 once
        // more.
        pad.setUnMatchExceedBoundary(5);
        draw(2, 5, 8, 7, 6);
        draw(2, 5, 8, 7);

        // In set mode every pattern lowers the count, the first one included: the first setting
        // reports true/4 and its repeat true/3; after starting over, the new first pattern reports
        // true/4 and the shorter repeat false/3.
        assertEquals(Arrays.asList("true/4", "true/3", "true/4", "false/3"), events);
        assertEquals(Arrays.asList(2, 5, 8, 7, 6), pad.getAnswer());
    }

    private void draw(int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(t, action, cells[i]);
        }
        touch(t, MotionEvent.ACTION_UP, cells[cells.length - 1]);
        pad.reset();
    }

    private void touch(long downTime, int action, int cell) {
        // Cell 5, for example, is touched at (250, 150).
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                50 + 100 * (cell % 3), 50 + 100 * (cell / 3), 0);
        pad.onTouchEvent(e);
        e.recycle();
    }
}
