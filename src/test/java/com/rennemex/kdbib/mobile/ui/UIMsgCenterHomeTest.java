package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message tab: a group with an unread message is marked, and its screen lists the message.
 */
@RunWith(RobolectricTestRunner.class)
public class UIMsgCenterHomeTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void aTradeAlertIsMarkedAndListed() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13755550001", "abc12345");
		// The message is stored at the host under this merchant's customer number before the tab
		// opens, so the first group query already finds it.
		host.message(AppContext.getCustomerNo(), "TRADE_CALL", "Payment received", "Card ****1234 paid 12.00");
		// The navigation screen reads whichPage when it opens.
		AppContext.whichPage = NaviPage.MAIN;

		UINavi navi = Screens.open(UINavi.class);
		Screens.click(navi, R.id.application_ll);
		final UIMsgCenterHome center = (UIMsgCenterHome) Screens.follow(Screens.currentTab(UINavi.mTabHost));
		final ListView groups = (ListView) center.findViewById(R.id.lv_msg_group);
		// The first row is the trade alerts; its unread mark comes with the host's answer.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row must exist and its iv_read image must be set; a drawable there is the
				// unread mark.
				return groups.getChildCount() > 0
						&& ((android.widget.ImageView) groups.getChildAt(0).findViewById(R.id.iv_read)).getDrawable() != null;
			}
		}));
		// Position 0 is the trade-alert group.
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		final UIMsgCenterShangHu alerts = (UIMsgCenterShangHu) Screens.follow(Screens.waitForNext(center));
		assertNotNull(alerts);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(alerts).contains("Payment received");
			}
		}));
		// The title shows which group the list screen was opened for.
		assertEquals(alerts.getString(R.string.msg_center_shjytx), ((android.widget.TextView) alerts.findViewById(R.id.main_head_title)).getText().toString());
	}
}
