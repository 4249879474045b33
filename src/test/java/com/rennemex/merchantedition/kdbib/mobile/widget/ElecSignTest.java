/*
 * Robolectric tests of the ElecSign pad, laid out 400 x 200 with a watermark text and fed
 * synthetic strokes straight into onTouchEvent. Each stroke is one gesture sharing a down time,
 * and each test starts from a fresh pad, so counts and flags never carry over between tests.
 * Native graphics mode makes the exported bitmap hold real pixels, which the picture test reads.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The signature pad of the sign screens: a signature counts only when it crosses the trade's
 * watermark, and the picture sent to the host holds the strokes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElecSignTest {

    private ElecSign pad;

    @Before
    public void setUp() {
        pad = new ElecSign(RuntimeEnvironment.getApplication());
        pad.layout(0, 0, 400, 200);
        pad.setWaterMarkText("1A2B3C4D");
    }

    @Test
    public void aSignatureMustCrossTheWatermark() {
        // A stroke along the top (y = 10) is asserted to count as a signature without crossing the
        // watermark; the one through the middle (y = 100) is asserted to cross it.
        stroke(10, 10, 390, 10);
        assertTrue(pad.isSigned());
        assertFalse(pad.isViaWaterMask());

        stroke(10, 100, 390, 100);
        assertTrue(pad.isViaWaterMask());
        assertEquals(2, pad.getStrokeCount());

        pad.clearCanvas();
        assertFalse(pad.isSigned());
        assertFalse(pad.isViaWaterMask());
    }

    @Test
    public void theSentPictureHoldsTheStrokesOnWhite() {
        stroke(10, 20, 390, 20);
        Bitmap picture = pad.getViewBitmap(true);
        assertEquals(400, picture.getWidth());
        // The point (200, 190) lies far below the stroke at y = 20, so it must still be the white
        // background.
        assertEquals(Color.WHITE, picture.getPixel(200, 190));
        assertTrue(Color.red(picture.getPixel(200, 20)) < 128);
    }

    @Test
    public void aDisabledPadTakesNoStroke() {
        pad.setEnabled(false);
        stroke(10, 100, 390, 100);
        assertFalse(pad.isSigned());
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8; i++) {
            // Eight equal steps; for step 4 of the first stroke, x = 10 + 380 * 4 / 8 = 200.
            send(t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        send(t, MotionEvent.ACTION_UP, x1, y1);
    }

    private void send(long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        pad.onTouchEvent(e);
        e.recycle();
    }
}
