package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing the password of the logged-in merchant: the host takes the new one for the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class UIChgPwdTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theNewPasswordIsTheOneTheNextLoginTakes() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13799990001", "abc12345");

		UIChgPwd change = Screens.open(UIChgPwd.class);
		// The old password must be the one merchant() registered with.
		Screens.type(change, R.id.chg_old_pwd_001, "abc12345");
		Screens.type(change, R.id.chg_new_pwd_001, "xyz98765");
		Screens.type(change, R.id.chg_again_pwd_001, "xyz98765");
		Screens.click(change, R.id.chg_ok_001);
		// showedToast below looks at every toast since the tap, not only the latest one.
		Screens.waitForToast();
		// (Under Robolectric no view has the window's focus, so hiding the keyboard after it fails.)
		assertTrue(ShadowToast.showedToast(change.getString(R.string.chg_success)));

		// The app is logged out, so the login below reaches the host with the new password.
		AppContext.logout(AppContext.appContext);
		UILogin login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, "13799990001");
		Screens.type(login, R.id.et_login_password, "xyz98765");
		Screens.click(login, R.id.tv_login);
		assertEquals(UINavi.class.getName(), Screens.waitForStart(login));
	}
}
