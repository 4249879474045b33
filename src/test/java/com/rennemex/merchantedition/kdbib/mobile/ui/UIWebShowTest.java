/*
 * Robolectric tests of UIWebShow as the home opens it through openWithBrowser. The tests take the
 * intent the home starts and build UIWebShow from it. They check the title, the URL loaded for the
 * logged-in merchant, and that the screen's WebChromeClient answers a page alert.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Web pages: a page of the home (UISubMain, through its script bridge) opens a service page in
 * UIWebShow, which loads it for the merchant (its customer number and session key).
 */
@RunWith(RobolectricTestRunner.class)
public class UIWebShowTest {
    /**
     * The customer number that login returns; the expected page URL is built from it.
     */
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    @Test
    public void theQrPageIsLoadedForTheMerchant() throws Exception {
        UISubMain home = Robolectric.buildActivity(UISubMain.class).setup().get();
        // Takes a title and a path relative to MeA.LEFU_CUSTOMERAPP.
        home.openWithBrowser("二维码收款", "qrcode/index");
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(UIWebShow.class.getName(), page.getComponent().getClassName());
        UIWebShow show = Robolectric.buildActivity(UIWebShow.class, page).setup().get();
        assertEquals("二维码收款", ((TextView) show.findViewById(R.id.main_head_title)).getText().toString());
        // For the path qrcode/index, the expected URL is LEFU_CUSTOMERAPP +
        // qrcode/index?customerNo=<number from login>&loginKey=<AppContext.getLtLoginKey()>.
        assertEquals(MeA.LEFU_CUSTOMERAPP + "qrcode/index?customerNo=" + customerNo + "&loginKey=" + AppContext.getLtLoginKey(),
                shadowOf((WebView) show.findViewById(R.id.ui_wv_001)).getLastLoadedUrl());
    }

    @Test
    public void anOrdinaryAlertOfThePageIsAnswered() throws Exception {
        UISubMain home = Robolectric.buildActivity(UISubMain.class).setup().get();
        home.openWithBrowser("二维码收款", "qrcode/index");
        UIWebShow show = Robolectric.buildActivity(UIWebShow.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView view = (WebView) show.findViewById(R.id.ui_wv_001);
        // Uses a one-element array because the anonymous handler can only capture effectively
        // final locals, yet it must set the flag.
        final boolean[] answered = { false };
        // JsResult's nested ResultReceiver is reached by name through reflection. A dynamic proxy
        // implements it, and any call on the receiver sets the flag.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object page = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                answered[0] = true;
                return null;
            }
        });
        // The JsResult is built around the proxy. Its confirm or cancel then reports to the proxy.
        JsResult result = JsResult.class.getConstructor(receiver).newInstance(page);
        // Hands the screen's own WebChromeClient an alert with the text Saved. The flag is set
        // only if the client answers the JsResult.
        shadowOf(view).getWebChromeClient().onJsAlert(view, shadowOf(view).getLastLoadedUrl(), "Saved", result);
        assertTrue(answered[0]);
    }
}
