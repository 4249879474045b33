/*
 * Tests the wealth product screens against a PayHost. The first test goes the way a merchant does:
 * the home page's web view sends an alert whose JSON names balanceQuery, the home opens the
 * application screen, its wealth icon opens UIHQBProfit, and the holding shown must be what the
 * host keeps for a new merchant. The agreement screen is then opened directly and its start
 * checked. The second test moves only the HTTP base to a local socket that accepts and closes each
 * connection, starts the profit list's refresh through its pull handler, and checks that a second
 * refresh sends a new request.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wealth product: reached from the home page's application screen, it shows the merchant's
 * holding as the host keeps it; signing its agreement opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class UIHQBProfitTest {

	@After
	public void tearDown() {
		// Stops the host after each test, also after a failure.
		PayHost.stopRunning();
	}

	@Test
	public void theHoldingIsTheHostsAndSigningOpensIt() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700005555", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		// pageSays passes the JSON to the web view's chrome client as an alert, as the page's
		// script would.
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"balanceQuery\"}");
		UIApplication apps = (UIApplication) Screens.follow(Screens.waitForNext(home));
		Screens.click(apps, R.id.iv_hqb);
		final UIHQBProfit profit = (UIHQBProfit) Screens.follow(Screens.waitForNext(apps));
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// "0.00" is the holding the host reports for this new merchant; waitFor keeps the
				// looper running until the answer shows.
				return "0.00".equals(((TextView) profit.findViewById(R.id.hqb_sum_2)).getText().toString());
			}
		}));

		// Opened directly, not through the profit screen; ticking the box before the tap is what
		// lets the agreement be signed.
		UIHqbProtocol sign = Screens.open(UIHqbProtocol.class);
		((CheckBox) sign.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
		Screens.click(sign, R.id.hqb_open_ok);
		Intent opened = Screens.waitForNext(sign);
		assertEquals(UIHQBProfit.class.getName(), opened.getComponent().getClassName());
		// The opened profit screen carries the "from" extra set to true.
		assertTrue(opened.getBooleanExtra("from", false));
	}

	/** A refresh of the profit history whose request fails (the connection drops) lets the next pull ask again. */
	@Test
	public void aFailedProfitRefreshLetsTheNextOneAsk() throws Exception {
		PayHost host = Screens.pointAtHost();
		// Accepts on loopback only; a 20 ms timeout keeps each accept in the wait loop below from
		// holding up the looper.
		final ServerSocket drops = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		drops.setSoTimeout(20);
		// Only the HTTP base moves to the dropping socket; clearApiModel follows, as in
		// pointAtHost, so requests use that base.
		AppConfig2.pointAt(host.address(), host.socketPort(), "http://127.0.0.1:" + drops.getLocalPort() + "/");
		AppContext.clearApiModel();
		UIHQBRecord record = Screens.open(UIHQBRecord.class,
				new Intent(AppContext.appContext, UIHQBRecord.class).putExtra("currentItem", 1));
		PtrFrameLayout frame = null;
		// Searches the record screen's fragments for the profit list and takes its pull-to-refresh
		// frame.
		for (Fragment page : record.getSupportFragmentManager().getFragments()) {
			if (page instanceof UIHqbProfitList) {
				frame = (PtrFrameLayout) page.getView().findViewById(R.id.ptr_list_view);
			}
		}
		// The frame's private handler is read by reflection so a refresh can begin as a pull
		// would, without touching the screen.
		Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
		handler.setAccessible(true);
		PtrHandler pull = (PtrHandler) handler.get(frame);
		pull.onRefreshBegin(frame);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					// Each turn takes any waiting connection and closes it at once, so the request
					// fails.
					drops.accept().close();
				} catch (SocketTimeoutException e) {
					// no request waiting
				}
				// The wait ends once the latest dialog is no longer showing, after the failed
				// request.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		// A second pull after the failure must send a new request.
		pull.onRefreshBegin(frame);
		drops.setSoTimeout(5000);
		// Blocks up to 5 s for that request; if none comes, SocketTimeoutException fails the test.
		drops.accept().close();
		drops.close();
	}
}
