package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wealth product: reached from the home page's application screen, it shows the merchant's
 * holding as the host keeps it; signing its agreement opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class UIHQBProfitTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theHoldingIsTheHostsAndSigningOpensIt() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700005555", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		// The home page is a web view, and the JSON it posts names the tile tapped; "balanceQuery"
		// leads to the application screen.
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"balanceQuery\"}");
		UIApplication apps = (UIApplication) Screens.follow(Screens.waitForNext(home));
		Screens.click(apps, R.id.iv_hqb);
		final UIHQBProfit profit = (UIHQBProfit) Screens.follow(Screens.waitForNext(apps));
		// The holding arrives from the host after the screen opens, so the test polls until the
		// sum shows the host's value.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0.00".equals(((TextView) profit.findViewById(R.id.hqb_sum_2)).getText().toString());
			}
		}));

		// The agreement screen is opened directly, not reached from the profit screen.
		UIHqbProtocol sign = Screens.open(UIHqbProtocol.class);
		((CheckBox) sign.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
		Screens.click(sign, R.id.hqb_open_ok);
		Intent opened = Screens.waitForNext(sign);
		assertEquals(UIHQBProfit.class.getName(), opened.getComponent().getClassName());
		// The reopened profit screen carries "from" set to true; a missing extra would read false
		// here.
		assertTrue(opened.getBooleanExtra("from", false));
	}
}
