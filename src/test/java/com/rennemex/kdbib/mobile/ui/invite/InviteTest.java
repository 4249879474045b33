/*
 * Tests the invite web page's calls into the app, with the host started by AccountHost and a login
 * that passes a card number. The page's script calls the app through JavaScript alerts, so
 * pageCalls passes a JSON message straight to the WebView's WebChromeClient, and the message's
 * typeId selects the action. In the first test, the envelopeDrawing call opens an address form
 * that is filled and sent to the host as "activity/posSale", and the lookShopInformation call then
 * opens the order details, which show the receiver just typed. The second test checks the toast
 * shown when a share call cannot be done.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uimine.AccountHost;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The invite page against the stand-in host: the page (its script calls the app through alerts)
 * asks for the free card reader, whose delivery address is sent to the host, and then shows the
 * delivery of that order.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Before
    public void setUp() throws Exception {
        AccountHost.start();
        // Unlike the other login calls in these tests, this one passes a card number as the second
        // argument.
        AccountHost.login(RuntimeEnvironment.getApplication(), "6222021234567890128");
    }

    @Test
    public void freeReaderAskedForOnTheInvitePageIsOrderedAndItsDeliveryShown() throws Exception {
        String page = AccountHost.host.httpBase() + "mes/activity/getRegistPage";
        UIInviteActivity invite = AccountHost.open(UIInviteActivity.class,
                new Intent(AppContext.appContext, UIInviteActivity.class).putExtra("url", page));
        WebView web = (WebView) invite.findViewById(R.id.ui_wv_instruction);
        // The screen appends the logged-in customer number as the first query parameter to the
        // page URL it loads.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(page + "?customerNo=" + AppContext.getCustomerNo()));

        // The envelopeDrawing call starts the address form, which follow turns into a live
        // activity.
        pageCalls(web, "{\"typeId\":\"envelopeDrawing\"}");
        WXPayEntryActivity address = (WXPayEntryActivity) AccountHost.follow(invite);
        ((TextView) address.findViewById(R.id.et_person)).setText("王五");
        ((TextView) address.findViewById(R.id.et_phone)).setText("13912345678");
        // the field typed in last has the focus (Robolectric keeps the activity's focus apart)
        shadowOf(address).setCurrentFocus(address.findViewById(R.id.et_tv_detailed_address));
        ((TextView) address.findViewById(R.id.et_tv_detailed_address)).setText("Chang'an Avenue 1");
        // The area picker needs the city list from the host, so the test waits for that request
        // and then idles so its answer is applied.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AccountHost.host.received("checkCity/findCitysByCode").isEmpty();
            }
        }));
        AccountHost.idle();
        AccountHost.click(address, R.id.tv_area);
        PopupWindow area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Finishing the picker without turning it keeps its default area.
        area.getContentView().findViewById(R.id.tv_double_choose_finish).performClick();
        AccountHost.click(address, R.id.btn_get);
        assertTrue(AccountHost.waitForToast("上送收货信息成功"));
        // A successful submission shows the success toast and closes the address form.
        assertTrue(address.isFinishing());
        List<Map<String, String>> sales = AccountHost.host.received("activity/posSale");
        // The newest sale request carries the receiver name typed above as linkMan.
        assertEquals("王五", sales.get(sales.size() - 1).get("linkMan"));

        pageCalls(web, "{\"typeId\":\"lookShopInformation\"}");
        // The lookShopInformation call opens the order details, which load the order from the
        // host; the test waits for the receiver name to appear.
        final UIOrderDetails order = (UIOrderDetails) AccountHost.follow(invite);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "王五".equals(((TextView) order.findViewById(R.id.tv_good_receiver_not)).getText().toString());
            }
        }));
    }

    @Test
    public void sharingWithoutWeChatTellsTheUser() throws Exception {
        UIInviteActivity invite = AccountHost.open(UIInviteActivity.class,
                new Intent(AppContext.appContext, UIInviteActivity.class).putExtra("url", AccountHost.host.httpBase()));
        pageCalls((WebView) invite.findViewById(R.id.ui_wv_instruction),
                "{\"typeId\":\"weChat\",\"title\":\"t\",\"desc\":\"d\",\"link\":\"http://127.0.0.1/\",\"imgUrl\":\"\"}");
        // The share call checks for the sharing app itself and shows this literal toast when it is
        // not there.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** The page's script calling the app: an alert with this message. */
    private static void pageCalls(WebView web, String message) {
        // JsResult needs a receiver; an empty one is enough because no test checks how the alert
        // was confirmed or cancelled.
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), message,
                new JsResult(new JsResult.ResultReceiver() {
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        // Runs the work the alert's handler posted, such as starting a screen, before the caller
        // continues.
        AccountHost.idle();
    }
}
