/*
 * Robolectric tests of UIQrCodePay as the home page opens it. Each test signs a merchant in on a
 * local PayHost and has UISubMain's WebView report a QR item with a url, then follows the started
 * screen. One test checks the url its WebView loads; the other sends that page an empty amount and
 * checks that nothing is started.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * QR code collection from the home page: the page of the url the home page names, for this
 * merchant's session.
 */
@RunWith(RobolectricTestRunner.class)
public class UIQrCodePayTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theQrPageIsLoadedForTheMerchantsSession() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700003333", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		// The QR page lies under the host's HTTP base.
		String page = host.httpBase() + "customerapp/qrcode/index";
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"QR\",\"url\":\"" + page + "\"}");
		UIQrCodePay qr = (UIQrCodePay) Screens.follow(Screens.waitForNext(home));
		WebView view = (WebView) qr.findViewById(R.id.ui_wv_lsy);
		// The expected url is the page plus the session as a query, in this order:
		// page?customerNo=<no>&loginKey=<key>. ShadowWebView records the last url passed to it.
		assertEquals(page + "?customerNo=" + AppContext.getCustomerNo() + "&loginKey=" + AppContext.getLtLoginKey(),
				((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl());
	}

	@Test
	public void anEmptyAmountFromTheQrPageOpensNoScan() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700003334", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main),
				"{\"typeId\":\"QR\",\"url\":\"" + host.httpBase() + "customerapp/qrcode/index\"}");
		UIQrCodePay qr = (UIQrCodePay) Screens.follow(Screens.waitForNext(home));
		// The message is split by "|", and nothing follows the last bar: the amount is empty.
		Screens.pageSays((WebView) qr.findViewById(R.id.ui_wv_lsy), "mobile|scaningMoney|");
		// Screens.started gives null when the QR screen started no activity.
		assertNull(Screens.started(qr));
	}
}
