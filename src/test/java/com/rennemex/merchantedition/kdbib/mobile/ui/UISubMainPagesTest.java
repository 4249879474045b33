/*
 * Robolectric tests of the home activity UISubMain against the fake host MeHost. Each test starts
 * the host and logs a card in before it builds the home. The tests then wait on either the host's
 * recorded requests or the home's started activities, because the update check and the
 * script-bridge actions do not finish within the build call. One test checks the page version sent
 * in the update check, one checks back on an optional update, and one checks the top-up entry.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The home's bundled pages (assets/initPages): on a first start the home shows their index page
 * and takes their version from initPages/app.cfg, and its update check tells the host that version;
 * the page's phone top-up entry (A09) opens the top-up home once the host accepts the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class UISubMainPagesTest {

    @Before
    public void loggedIn() throws Exception {
        // Runs before every test. The host is started first because the login that follows goes to
        // it.
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    @Test
    public void theHomeShowsTheBundledPagesAndAsksForUpdatesWithTheirVersion() throws Exception {
        // Counts the update requests before the home exists. The wait below then ends only on a
        // request this home makes, not on one already recorded.
        final int asked = MeHost.host.received("res/update").size();
        UISubMain home = Robolectric.buildActivity(UISubMain.class).setup().get();
        // Waits until the host has recorded at least one more update request than the count taken
        // above.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.received("res/update").size() > asked;
            }
        });

        // The version read from initPages/app.cfg must be the same one the update check reports
        // below.
        assertEquals("1.0.0", AppContext.getPageVersion());
        String page = shadowOf((WebView) home.findViewById(R.id.sub_main_web)).getLastLoadedUrl();
        assertEquals(AppConfig.INIT_PAGE_PATH, page);
        home.getAssets().open(page.substring("file:///android_asset/".length())).close();
        // The last recorded request is taken, since earlier ones may come from before this home
        // was built.
        List<Map<String, String>> checks = MeHost.host.received("res/update");
        assertEquals("1.0.0", checks.get(checks.size() - 1).get("pageVer"));
    }

    @Test
    public void backOnAnOptionalUpdateReturnsToTheHome() throws Exception {
        // The second argument is false, which this test's name treats as an optional update.
        // 99.0.0 is the latest version the host reports.
        MeHost.host.setLatestAppVersion("99.0.0", false);
        final UISubMain home = Robolectric.buildActivity(UISubMain.class).setup().get();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // peek leaves the intent in place, so getNextStartedActivity below can still take
                // it.
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        // The update screen is built from the intent the home started, so it gets the extras the
        // home gave it.
        UIAppUpdate update = Robolectric.buildActivity(UIAppUpdate.class, shadowOf(home).getNextStartedActivity()).setup().get();
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must end the update screen with result code 2. The home must not be finishing,
        // which shows back returned to it rather than closing it.
        assertEquals(2, shadowOf(update).getResultCode());
        assertFalse(home.isFinishing());
    }

    @Test
    public void theTopUpEntryOpensTheTopUpHome() throws Exception {
        final UISubMain home = Robolectric.buildActivity(UISubMain.class).setup().get();
        // Fetches the object the home registered on its WebView under the name WebJSInterface, so
        // the test can call it as the page's script would.
        WebJSInterface page = (WebJSInterface) shadowOf((WebView) home.findViewById(R.id.sub_main_web))
                .getJavascriptInterface("WebJSInterface");
        page.execLocalMethod("A09", "");
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        // The activity the home starts after A09 must be the top-up home, UIKcMain.
        assertEquals(UIKcMain.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
