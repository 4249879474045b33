/*
 * Robolectric tests of UINavi's bottom bar and the screens its home page starts. setUp signs a
 * merchant in on a local PayHost, and tearDown stops that host. The tab tests click bar views and
 * read which activity the tab host shows, through tab(). The home page tests send JSON to
 * UISubMain's WebView with Screens.pageSays and check which screen is started next and with what
 * extras.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.webkit.WebView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UICreditCardMain;
import com.rennemex.kdbib.mobile.ui.uimine.UIMineActivity;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home of a logged-in merchant: its tabs, the screens its home page opens, and logging out from
 * the mine tab.
 */
@RunWith(RobolectricTestRunner.class)
public class UINaviTest {

	/**
	 * The host is kept so tests can build urls from its httpBase.
	 */
	private PayHost host;

	@Before
	public void setUp() throws Exception {
		host = Screens.pointAtHost();
		Screens.merchant(host, "13766660001", "abc12345");
		// As the splash leaves it.
		AppContext.whichPage = NaviPage.MAIN;
	}

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	/**
	 * This returns the class name of the tab host's current intent, or null when
	 * Screens.currentTab returns none.
	 */
	private static String tab() {
		Intent tab = Screens.currentTab(UINavi.mTabHost);
		return tab == null ? null : tab.getComponent().getClassName();
	}

	@Test
	public void theBottomBarSwitchesBetweenHomeMessagesAndMine() throws Exception {
		UINavi navi = Screens.open(UINavi.class);
		// The home page, UISubMain, is the tab shown on opening.
		assertEquals(UISubMain.class.getName(), tab());
		Screens.click(navi, R.id.application_ll);
		assertEquals(UIMsgCenterHome.class.getName(), tab());
		Screens.click(navi, R.id.mine_ll);
		assertEquals(UIMineActivity.class.getName(), tab());
	}

	@Test
	public void theCreditCardButtonShowsTheCreditCardHome() throws Exception {
		UINavi navi = Screens.open(UINavi.class);
		Screens.click(navi, R.id.interest_ll);
		assertEquals(UICreditCardMain.class.getName(), tab());
	}

	@Test
	public void theHomePageOpensTheScreenOfWhatWasTapped() throws Exception {
		UISubMain home = Screens.open(UISubMain.class);
		WebView page = (WebView) home.findViewById(R.id.wv_sub_main);
		// Quick collection, not yet opened by this merchant: its opening agreement first.
		Screens.pageSays(page, "{\"typeId\":\"onLineCard\"}");
		assertEquals(UIKjfkXY.class.getName(), Screens.waitForStart(home));
		// A QR item carries its own url, which must reach UIQrCodePay unchanged as the "url"
		// extra.
		Screens.pageSays(page, "{\"typeId\":\"QR\",\"url\":\"" + host.httpBase() + "customerapp/qr\"}");
		Intent qr = Screens.waitForNext(home);
		assertEquals(UIQrCodePay.class.getName(), qr.getComponent().getClassName());
		assertEquals(host.httpBase() + "customerapp/qr", qr.getStringExtra("url"));
	}

	@Test
	public void loggingOutFromTheMineTabEndsTheSession() throws Exception {
		UINavi navi = Screens.open(UINavi.class);
		Screens.click(navi, R.id.mine_ll);
		UIMineActivity mine = (UIMineActivity) Screens.follow(Screens.currentTab(UINavi.mTabHost));
		// On the mine tab the header's right button logs out and starts UILogin.
		Screens.click(mine, R.id.tv_header_right_btn);
		assertEquals(UILogin.class.getName(), Screens.waitForStart(mine));
		assertFalse(AppContext.isLoginStatus());
	}
}
