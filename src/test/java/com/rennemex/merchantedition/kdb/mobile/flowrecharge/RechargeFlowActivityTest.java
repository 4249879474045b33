/*
 * Tests flow recharge through MeHost: each test logs in a merchant on the test host and opens
 * RechargeFlowActivity. Typing a phone number makes the screen fetch plans into the grid and show
 * the top-up button, and tapping it sends vas/rechargeData and starts RechargeFailorSuccess.
 * Without a number, the tap only shows a notice and sends no request.
 */
package com.rennemex.merchantedition.kdb.mobile.flowrecharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.atuoview.MyGridLayout;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Flow recharge: a phone number typed on RechargeFlowActivity brings the host's data plans into
 * the grid, and the chosen plan is topped up; the result screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeFlowActivityTest {
    private RechargeFlowActivity screen;

    @Before
    public void open() throws Exception {
        // The host must be running before login, which posts to it.
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        screen = Robolectric.buildActivity(RechargeFlowActivity.class).setup().get();
    }

    @Test
    public void theChosenPlanIsToppedUp() throws Exception {
        ((EditText) screen.findViewById(R.id.id_ed_phonenm)).setText("13812345678");
        final MyGridLayout plans = (MyGridLayout) screen.findViewById(R.id.list);
        // The top-up button is only shown once the host's plans have arrived, so this also waits
        // for the grid to fill.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return screen.findViewById(R.id.bt_llcz).isShown();
            }
        });
        // The host offers four plans for this number, each one a child of the grid.
        assertEquals(4, plans.getChildCount());
        screen.findViewById(R.id.bt_llcz).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(RechargeFailorSuccess.class.getName(), result.getComponent().getClassName());
        // The result screen gets "1" in its rec extra when the top-up succeeded.
        assertEquals("1", result.getStringExtra("rec"));
        // The host keeps every request it received, so the last entry is this test's top-up.
        List<Map<String, String>> sent = MeHost.host.received("vas/rechargeData");
        assertEquals("13812345678", sent.get(sent.size() - 1).get("phone"));
        // The request names the chosen plan by its value.
        assertEquals("10M", sent.get(sent.size() - 1).get("parValue"));
    }

    @Test
    public void withoutAPlanNothingIsToppedUp() throws Exception {
        // Counting first compares only this test's requests, because the host keeps requests from
        // earlier tests too.
        int sent = MeHost.host.received("vas/rechargeData").size();
        screen.findViewById(R.id.bt_llcz).performClick();
        // The refusal needs no host answer, so one looper run is enough for the notice.
        MeHost.idle();
        assertEquals("手机号不能为空", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("vas/rechargeData").size());
    }
}
