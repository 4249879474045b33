package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding the user name (UIFindUserName): the first step checks the ID number with RegularUtil,
 * whose pattern is blank (a hidden string), so every number is refused there and nothing goes to
 * the host.
 */
@RunWith(RobolectricTestRunner.class)
public class UIFindUserNameTest {
    /**
     * A new screen is built for each test by open(), so no state carries over from one test to the
     * next.
     */
    private UIFindUserName screen;

    @Before
    public void open() throws Exception {
        // Any host still running is stopped first, so the one started on the next line is the only
        // one this test talks to.
        PayHost.stopRunning();
        MeHost.start();
        screen = Robolectric.buildActivity(UIFindUserName.class).setup().get();
    }

    @After
    public void tearDown() {
        PayHost.stopRunning();
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void theIdNumberIsRefusedAtTheFirstStep() throws Exception {
        // Every other field is filled, so the ID check is the only thing left that can refuse the
        // step.
        type(R.id.fu_name_et_001, "Zhang San");
        type(R.id.fu_certi_et_001, "110101199001011237");
        type(R.id.fu_card_et_001, "6222020000000001");
        type(R.id.fu_goso_et_001, "800000000001");
        screen.findViewById(R.id.next_btn_001).performClick();
        MeHost.idle();
        // This is the ID-number error notice, which is raised on the device before any request.
        assertEquals("您输入的证件号码有误请重新输入", MeHost.lastNotice());
        // A passed first step hides its layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.step_01_layout).getVisibility());
        // No request under "findusernamestep1" reached the host, so the refusal happened before
        // sending.
        assertTrue(MeHost.host.received("findusernamestep1").isEmpty());
    }
}
