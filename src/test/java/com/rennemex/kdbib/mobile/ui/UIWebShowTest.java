package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web pages: the login screen's privacy policy opens in the web page screen at the address of
 * the host's customer service base.
 */
@RunWith(RobolectricTestRunner.class)
public class UIWebShowTest {

	@Test
	public void thePrivacyPolicyOpensInTheWebPage() throws Exception {
		UILogin login = Screens.open(UILogin.class);
		// No host is needed: only the address the web view loads is checked.
		Screens.click(login, R.id.tv_register_yszc);
		UIWebShow page = (UIWebShow) Screens.follow(Screens.waitForNext(login));
		WebView view = (WebView) page.findViewById(R.id.ui_wv_001);
		// The address is the customer service base plus the page path, so a change to the base
		// moves the policy page with it.
		assertEquals(AppConfig2.LEFU_CUSTOMERAPP_SERVICE + "ishuaHomePage/privacyagreement.html",
				((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl());
	}
}
