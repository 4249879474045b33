/*
 * Robolectric test that follows the launcher into MeUINavi, checks that its tab buttons switch the
 * TabHost's current tab, and then confirms that the home and trade pages each send the fake host a
 * request carrying the logged-in merchant's number. Setup starts MeHost, logs in, and clears the
 * first-start and new-user flags, so the launcher can take the route the test asserts.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIAppStart;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The merchant edition's home: the launcher sends a logged-in merchant who is no new user to
 * MeUINavi, whose tab bar switches between the home page (UISubMain), trades (UISubSearch), the
 * service center and the merchant page. (Robolectric cannot start a tab's embedded activity, so
 * the home and trade pages are opened the way the tabs open them.)
 */
@RunWith(RobolectricTestRunner.class)
public class MeUINaviTest {
    /**
     * Number returned by the login and set anew before each test; hostHeardFromTheMerchant matches
     * recorded requests against it.
     */
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        Context app = RuntimeEnvironment.getApplication();
        customerNo = MeHost.login(app, "6222020000000001");
        // Both flags are set after login and before the launcher is built, because the launcher's
        // next activity is what the test checks.
        AppContext.setFirstStart(app, false);
        AppContext.setIsNewPerson(app, "N");
    }

    /**
     * Waits through MeHost.await until a request recorded on path carries customerNo, then scans
     * the recorded requests again. The returned boolean comes from that second scan, not from the
     * wait, so the caller's assertTrue decides the outcome.
     */
    private boolean hostHeardFromTheMerchant(final String path) throws InterruptedException {
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                for (Map<String, String> request : MeHost.host.received(path)) {
                    // Pages send the merchant under either key, so both are accepted; a missing
                    // key gives null from get, and equals then returns false.
                    if (customerNo.equals(request.get("user_no")) || customerNo.equals(request.get("customerNo"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (Map<String, String> request : MeHost.host.received(path)) {
            if (customerNo.equals(request.get("user_no")) || customerNo.equals(request.get("customerNo"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLauncherOpensTheMerchantHomeWithItsTabs() throws Exception {
        UIAppStart start = Robolectric.buildActivity(UIAppStart.class).setup().get();
        // Runs the delayed work the launcher posted, so that it has started its next activity
        // before the shadow is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(MeUINavi.class.getName(), home.getComponent().getClassName());

        // The launcher's own intent is reused, so MeUINavi gets the extras it was sent with.
        MeUINavi navi = Robolectric.buildActivity(MeUINavi.class, home).setup().get();
        assertEquals(MeNaviPage.MAIN.toString(), navi.getTabHost().getCurrentTabTag());
        navi.findViewById(R.id.tab2_tools).performClick();
        assertEquals(MeNaviPage.TOOL.toString(), navi.getTabHost().getCurrentTabTag());
        navi.findViewById(R.id.tab4_merchant).performClick();
        assertEquals(MeNaviPage.MERCHANT.toString(), navi.getTabHost().getCurrentTabTag());

        // Built on their own as the class note explains; each page must reach its endpoint with
        // the merchant's number.
        Robolectric.buildActivity(UISubMain.class).setup();
        assertTrue(hostHeardFromTheMerchant("mc/countUnread"));
        Robolectric.buildActivity(UISubSearch.class).setup();
        assertTrue(hostHeardFromTheMerchant("order/gettradecollectlist"));
    }
}
