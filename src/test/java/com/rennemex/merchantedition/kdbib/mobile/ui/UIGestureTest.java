package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.widget.PstSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The gesture screens, drawn on with a finger across their square pad: setting a gesture
 * (UIGestureSet, at least five points, drawn twice) and unlocking with it (UIGestureLock); both
 * open the home.
 */
@RunWith(RobolectricTestRunner.class)
public class UIGestureTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    @Test
    public void aGestureOfFivePointsDrawnTwiceIsSet() throws Exception {
        Activity set = MePay.open(UIGestureSet.class, MePay.intent(UIGestureSet.class));
        draw(set, 0, 1, 2);
        assertEquals(set.getString(R.string.hand_input_pwd_5_error),
                ((TextView) set.findViewById(R.id.tv_hand_notify_label)).getText().toString());
        draw(set, 0, 1, 2, 5, 8);
        draw(set, 0, 1, 2, 5, 8);
        assertEquals(MeUINavi.class, MePay.follow(set).getClass());
        assertEquals("01258", AppContext.getGesture());
    }

    /** The host can't be reached when the gesture is sent: the screen says so, and a gesture drawn anew is set. */
    @Test
    public void aGestureThatCouldNotBeSentIsDrawnAgain() throws Exception {
        Activity set = MePay.open(UIGestureSet.class, MePay.intent(UIGestureSet.class));
        MeHost.host.stop();
        draw(set, 0, 1, 2, 5, 8);
        draw(set, 0, 1, 2, 5, 8);
        MeHost.await(() -> MeHost.lastNotice() != null);
        assertEquals(set.getString(R.string.error_request, "E000"), MeHost.lastNotice());

        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        draw(set, 3, 4, 5, 8, 7);
        draw(set, 3, 4, 5, 8, 7);
        assertEquals(MeUINavi.class, MePay.follow(set).getClass());
        assertEquals("34587", AppContext.getGesture());
    }

    /** The host can't be reached when the login password is checked before a gesture is set: the screen says so. */
    @Test
    public void aPasswordCheckThatCouldNotBeSentIsTold() throws Exception {
        UISubMerchant merchant = MePay.open(UISubMerchant.class, MePay.intent(UISubMerchant.class));
        MeHost.host.stop();
        new PstSetting(merchant).passwdCheck("abc12345");
        MeHost.await(() -> MeHost.lastNotice() != null);
        assertEquals(merchant.getString(R.string.error_request, "E000"), MeHost.lastNotice());
    }

    /** A wrong login password for a forgotten gesture is refused: the screen tells the host's reason. */
    @Test
    public void aWrongPasswordForAForgottenGestureIsRefused() throws Exception {
        AppContext.setGesture(RuntimeEnvironment.getApplication(), "01258");
        Activity lock = MePay.open(UIGestureLock.class, MePay.intent(UIGestureLock.class));
        lock.findViewById(R.id.tv_hand_forgot_pwd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_pwd)).setText("abc54321");
        dialog.findViewById(R.id.dialog_handler_passwd_positive).performClick();
        MeHost.await(() -> MeHost.lastNotice() != null);
        assertEquals(lock.getString(R.string.error_request, "wrong password"), MeHost.lastNotice());
    }

    @Test
    public void theSetGestureUnlocks() throws Exception {
        AppContext.setGesture(RuntimeEnvironment.getApplication(), "01258");
        Activity lock = MePay.open(UIGestureLock.class, MePay.intent(UIGestureLock.class));
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals(MeUINavi.class.getName(), Screens.started(lock));
    }

    /** A finger from cell to cell (0 to 8, row by row) of the pad, which is as high as it is wide. */
    private static void draw(Activity screen, int... cells) {
        View pad = screen.findViewById(R.id.glv_handler_view);
        float cell = pad.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int n = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (n % 3 + 0.5f) * cell, (n / 3 + 0.5f) * cell, 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
        MePay.idle();
    }
}
