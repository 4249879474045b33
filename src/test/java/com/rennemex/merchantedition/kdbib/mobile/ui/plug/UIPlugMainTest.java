/*
 * Each test logs a card number into MeHost, opens the portal activity and feeds its WebView client
 * a resource URL carrying a LocalDevice.invoke call, as if the page had loaded it. The test then
 * reads which activity the portal started. The fields set in open() are shared by both tests, and
 * the product test waits for the start before reading it.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.plug.TokenBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHQBProfit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/**
 * Plug-in products: the portal page (UIPlugMain) asks for the fixed-term products through its
 * LocalDevice.invoke bridge; the merchant's token from the host opens the product page
 * (UIPlugProduct) for that merchant. The current-account product opens the wealth screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPlugMainTest {
    /**
     * Customer number that login returns; the product page URL must end with it.
     */
    private String customerNo;
    private UIPlugMain portal;
    private WebView page;

    @Before
    public void open() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // setup() runs create, start and resume, so the WebView and its client exist by the time
        // invoke is called.
        portal = Robolectric.buildActivity(UIPlugMain.class).setup().get();
        page = (WebView) portal.findViewById(R.id.wv_main);
    }

    /**
     * With func A08 the URL ends in LocalDevice.invoke(%7B%22func%22%3A%22A08%22%7D), because the
     * JSON is URL-encoded.
     */
    private void invoke(String func) throws Exception {
        shadowOf(page).getWebViewClient().onLoadResource(page,
                "https://fin.plugportal.example/x?LocalDevice.invoke(" + URLEncoder.encode("{\"func\":\"" + func + "\"}", "UTF-8") + ")");
    }

    @Test
    public void theProductPageGetsTheMerchantsToken() throws Exception {
        invoke("A08");
        // Polls with peek, which leaves the intent queued for getNextStartedActivity below.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(portal).peekNextStartedActivity() != null;
            }
        });
        Intent products = shadowOf(portal).getNextStartedActivity();
        assertEquals(UIPlugProduct.class.getName(), products.getComponent().getClassName());
        TokenBean token = (TokenBean) products.getSerializableExtra("token");
        // Built from the captured intent so the screen receives the same token extra that was read
        // above.
        UIPlugProduct screen = Robolectric.buildActivity(UIPlugProduct.class, products).setup().get();
        String shown = shadowOf((WebView) screen.findViewById(R.id.wv_main)).getLastLoadedUrl();
        assertTrue(shown, shown.endsWith("?u=" + customerNo + "&t=" + token.getToken()));
        assertEquals(32, token.getToken().length());
    }

    @Test
    public void theCurrentAccountProductOpensTheWealthScreen() throws Exception {
        invoke("A07");
        // No wait here: the start is expected to be queued as soon as invoke returns.
        assertEquals(UIHQBProfit.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
    }
}
