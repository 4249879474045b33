/*
 * Goes from the home page's getMoney message to the withdrawal screen, against a local PayHost
 * holding one merchant. It checks that the amount hint shows 0.00 and that a larger amount is
 * refused with a toast.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Withdrawal from the home page: the screen shows what the host says can be withdrawn and refuses
 * more than that.
 */
@RunWith(RobolectricTestRunner.class)
public class UICashTest {

	/**
	 * Stops the host after each test so the next pointAtHost starts clean.
	 */
	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theWithdrawalShowsTheAvailableBalanceAndRefusesMore() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13711110001", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		// The message the home page's script would send; its typeId picks the withdrawal screen.
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"getMoney\"}");
		final UICash cash = (UICash) Screens.follow(Screens.waitForNext(home));
		// No consume settled yet: nothing can be withdrawn.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				CharSequence hint = ((EditText) cash.findViewById(R.id.et_cash_money)).getHint();
				// The hint is not there at once, so it is polled; the null check covers polls made
				// before it is set.
				return hint != null && hint.toString().contains("0.00");
			}
		}));
		// 1000 is above the 0.00 available, so the next tap shows the cash_available_more toast
		// instead of going on.
		Screens.type(cash, R.id.et_cash_money, "1000");
		Screens.click(cash, R.id.cash_next);
		assertEquals(cash.getString(R.string.cash_available_more), Screens.waitForToast());
	}
}
