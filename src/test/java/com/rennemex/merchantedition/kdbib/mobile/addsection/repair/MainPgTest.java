/*
 * Drives the service-center menu in Robolectric against the test host. Each test starts the host,
 * logs in a new merchant, builds MainPg and takes its WebView, then feeds link strings to that
 * view's WebViewClient as if the page had navigated to them. follow() turns a link into the intent
 * the menu started. The repair test goes on into WebActy, answers its photo pick with a registered
 * content stream, and checks the javascript: URL the page receives last.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.MyDebitCardsNew;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * Repair: the service-center menu (MainPg, the home's service tab) opens the repair page
 * (WebActy) for the merchant, and the page's photo request (JavaScriptObject.takePhotos) hands the
 * picked picture back to the page; the menu's other links open the native screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPgTest {
    private String customerNo;
    private MainPg menu;
    private WebView page;

    @Before
    public void open() throws Exception {
        // The host runs and the merchant is logged in before the menu is built, so the screens can
        // read the customer number that login stored.
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        menu = Robolectric.buildActivity(MainPg.class).setup().get();
        page = (WebView) menu.findViewById(R.id.id_wbs);
    }

    /**
     * Calls shouldOverrideUrlLoading directly instead of loading the link, then takes the next
     * started intent, which is null when nothing started; taking it removes it, so each call sees
     * only its own start.
     */
    private Intent follow(String link) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void theRepairPageGetsThePickedPhoto() throws Exception {
        String repair = MeHost.host.httpBase() + "repair/index";
        // The link has the form objc|action|target: the posRepair action, with the repair page's
        // address on the host as its target.
        Intent intent = follow("objc|posRepair|" + repair);
        assertEquals(WebActy.class.getName(), intent.getComponent().getClassName());
        WebActy web = Robolectric.buildActivity(WebActy.class, intent).setup().get();
        WebView repairPage = (WebView) web.findViewById(R.id.web_view);
        // The page loads with the logged-in merchant's number and source=LFT appended as query
        // parameters, e.g. repair/index?customerNo=<cn>&source=LFT.
        assertEquals(repair + "?customerNo=" + customerNo + "&source=LFT", shadowOf(repairPage).getLastLoadedUrl());

        // The page asks for a photo, and a picker starts for result; showPhoto is the page
        // callback that the result later calls.
        JavaScriptObject.takePhotos(repairPage, "showPhoto");
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://pictures/repair1");
        // The stream is registered before the result is delivered, so the activity can read the
        // three bytes when it opens the picked URI.
        shadowOf(web.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // AQID is the Base64 form of the bytes 1, 2, 3, so the picked file reaches showPhoto as a
        // JPEG data URL.
        assertEquals("javascript:showPhoto('data:image/jpeg;base64,AQID')", shadowOf(repairPage).getLastLoadedUrl());
    }

    @Test
    public void theMenuOpensTheCardAndThawScreens() {
        // Links without a target open native screens; each follow() removes its intent, so the
        // second assertion sees only the second start.
        assertEquals(MyDebitCardsNew.class.getName(), follow("objc|debitCard").getComponent().getClassName());
        assertEquals(ThawTheAccountActivity.class.getName(), follow("objc|frozenAccount").getComponent().getClassName());
    }

    @Test
    public void aRemotePageCannotOpenTheRepairScreen() {
        page.loadUrl("http://elsewhere.example/page");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "objc|posRepair|http://elsewhere.example/x");
        // Once the view has loaded a page from another host, the same posRepair link starts
        // nothing, so the menu judges the link by the page it last loaded.
        assertTrue(shadowOf(menu).getNextStartedActivity() == null);
    }
}
