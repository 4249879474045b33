/*
 * Robolectric tests of the message centre, run against a local PayHost that Screens.pointAtHost
 * points the app at and tearDown stops. Each test signs a merchant in on that host, opens the
 * group list and clicks a row to open that group's screen. It then polls a condition with
 * Screens.waitFor: a view's state, the latest toast, or a socket it drains. The lists and clears
 * arrays and the message types are indexed by the row's position in the group list, so row 0 is
 * the trade alerts and three groups share lv_data_list.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The message tab: a group with an unread message is marked, and its screen lists the message.
 */
@RunWith(RobolectricTestRunner.class)
public class UIMsgCenterHomeTest {

	@After
	public void tearDown() {
		// This runs after each test, failed ones included, so a host started by one test is
		// stopped before the next test starts.
		PayHost.stopRunning();
	}

	@Test
	public void aTradeAlertIsMarkedAndListed() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13755550001", "abc12345");
		// The message is addressed to the signed-in merchant's customer number with type
		// TRADE_CALL, the type of the group in row 0.
		host.message(AppContext.getCustomerNo(), "TRADE_CALL", "Payment received", "Card ****1234 paid 12.00");
		// Opening UINavi directly skips the splash, so the page it expects is set here by hand.
		AppContext.whichPage = NaviPage.MAIN;

		UINavi navi = Screens.open(UINavi.class);
		// This click switches the tab host to the message centre, and Screens.follow turns the
		// tab's current intent into its running activity.
		Screens.click(navi, R.id.application_ll);
		final UIMsgCenterHome center = (UIMsgCenterHome) Screens.follow(Screens.currentTab(UINavi.mTabHost));
		final ListView groups = (ListView) center.findViewById(R.id.lv_msg_group);
		// The first row is the trade alerts; its unread mark comes with the host's answer.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The child count is checked first so that getChildAt(0) is not null; a drawable
				// on iv_read is the unread mark.
				return groups.getChildCount() > 0
						&& ((android.widget.ImageView) groups.getChildAt(0).findViewById(R.id.iv_read)).getDrawable() != null;
			}
		}));
		// The click is on position 0 with id 0, and waitForNext returns the next intent the centre
		// starts.
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		final UIMsgCenterShangHu alerts = (UIMsgCenterShangHu) Screens.follow(Screens.waitForNext(center));
		assertNotNull(alerts);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(alerts).contains("Payment received");
			}
		}));
		// The header title shows that the screen opened is the trade-alert list and not another
		// group's.
		assertEquals(alerts.getString(R.string.msg_center_shjytx), ((android.widget.TextView) alerts.findViewById(R.id.main_head_title)).getText().toString());
	}

	/** A refresh whose query fails (the connection drops) ends on each group's screen and says so. */
	@Test
	public void aFailedRefreshEndsOnEveryGroup() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13755550002", "abc12345");
		UIMsgCenterHome center = Screens.open(UIMsgCenterHome.class);
		ListView groups = (ListView) center.findViewById(R.id.lv_msg_group);
		// Port 0 takes a free port on the loopback address with a backlog of 50. The 20 ms timeout
		// keeps each accept short, so every poll can also check the toast.
		ServerSocket drops = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		drops.setSoTimeout(20);
		int[] lists = {R.id.lv_shanghu, R.id.lv_data_list, R.id.lv_licai, R.id.lv_gonggao, R.id.lv_data_list, R.id.lv_data_list};
		for (int row = 0; row < lists.length; row++) {
			// Each row starts back on the real host so that the screen's first load succeeds; the
			// previous row left the HTTP base on the dropping socket.
			AppConfig2.pointAt(host.address(), host.socketPort(), host.httpBase());
			groups.performItemClick(groups.getChildAt(row), row, 0);
			Activity screen = Screens.follow(Screens.waitForNext(center));
			final AutoRefreshListView list = (AutoRefreshListView) screen.findViewById(lists[row]);
			// An adapter on the list means the screen's first query has been answered.
			assertTrue(Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter() != null;
				}
			}));
			// Only the HTTP base moves to the dropping socket, while the socket address and port
			// stay on the host.
			AppConfig2.pointAt(host.address(), host.socketPort(), "http://127.0.0.1:" + drops.getLocalPort() + "/");
			list.startRefresh(true);
			Screens.idle();
			// The screen's simple class name is the assertion message, so a failure names the
			// group that did not report the error.
			assertTrue(screen.getClass().getSimpleName(), dropsUntilTheErrorShows(drops, screen));
		}
		drops.close();
	}

	/** Once a group is cleared, pulling its screen's list up for more brings back none of the cleared messages. */
	@Test
	public void aClearedGroupLoadsNoneOfItAgain() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13755550003", "abc12345");
		UIMsgCenterHome center = Screens.open(UIMsgCenterHome.class);
		ListView groups = (ListView) center.findViewById(R.id.lv_msg_group);
		String[] names = {"TRADE_CALL", "IS_JSTE", "LC_XMS", "BROAD_CALL", "CUS_ACT", "IS_XYK"};
		int[] lists = {R.id.lv_shanghu, R.id.lv_data_list, R.id.lv_licai, R.id.lv_gonggao, R.id.lv_data_list, R.id.lv_data_list};
		int[] clears = {R.id.main_head_right_text, R.id.tv_header_right_btn, R.id.main_head_right_text, R.id.main_head_right_text,
				R.id.tv_header_right_btn, R.id.tv_header_right_btn};
		for (int row = 0; row < lists.length; row++) {
			// Each group gets 25 messages, more than the 20 its first page holds. Without the
			// clear, a load-more would bring back the remaining 25 - 20 = 5.
			for (int i = 0; i < 25; i++) {
				host.message(AppContext.getCustomerNo(), names[row], "Notice " + i, "Text " + i);
			}
			groups.performItemClick(groups.getChildAt(row), row, 0);
			final Activity screen = Screens.follow(Screens.waitForNext(center));
			final AutoRefreshListView list = (AutoRefreshListView) screen.findViewById(lists[row]);
			assertTrue(Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter() != null && rows(list).getCount() == 20;
				}
			}));
			Screens.click(screen, clears[row]);
			// The dialog opened by the clear button asks for confirmation, and tv_to_start
			// confirms it.
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_start).performClick();
			assertTrue(Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return screen.getString(R.string.msg_center_clear_data_success).equals(ShadowToast.getTextOfLatestToast());
				}
			}));
			list.startLoadMore(true);
			Screens.idle();
			// rows() counts only the messages, not the list's header or footer rows.
			assertEquals(screen.getClass().getSimpleName(), 0, rows(list).getCount());
		}
	}

	/**
	 * When a ListView has headers or footers, its adapter is a HeaderViewListAdapter whose count
	 * includes them. Unwrapping it leaves only the data rows; any other adapter is returned as is.
	 */
	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static boolean dropsUntilTheErrorShows(final ServerSocket drops, final Activity screen) throws Exception {
		// The toasts are reset first so an error toast from an earlier row cannot satisfy this
		// row's wait.
		ShadowToast.reset();
		return Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					// Each poll takes one pending connection and closes it at once, so the
					// screen's request fails with the connection dropped.
					drops.accept().close();
				} catch (SocketTimeoutException e) {
					// no request waiting
				}
				return screen.getString(R.string.error_final_server).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
