package com.rennemex.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.UINavi;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Password recovery from the login screen: the SMS code of the host, the new password, then a login
 * with it.
 */
@RunWith(RobolectricTestRunner.class)
public class UIForgotPasswordTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
		final PayHost host = Screens.pointAtHost();
		final String phone = "13788880001";
		Screens.registered(host, phone, "abc12345");
		AppContext.logout(AppContext.appContext);

		UILogin login = Screens.open(UILogin.class);
		Screens.click(login, R.id.tv_forgot_password);
		UIForgotPassword forgot = (UIForgotPassword) Screens.follow(Screens.waitForNext(login));
		Screens.type(forgot, R.id.et_phone, phone);
		Screens.click(forgot, R.id.tv_get_auth_code);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.smsCode(phone) != null;
			}
		}));
		Screens.type(forgot, R.id.et_auth_code, host.smsCode(phone));
		Screens.click(forgot, R.id.btn_next);
		UIForgotPwd2 reset = (UIForgotPwd2) Screens.follow(Screens.waitForNext(forgot));
		Screens.type(reset, R.id.et_forgot_new_pwd, "newpw888");
		Screens.type(reset, R.id.et_forgot_repwd, "newpw888");
		Screens.click(reset, R.id.tv_next);
		assertEquals(reset.getString(R.string.chg_success), Screens.waitForToast());

		login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, phone);
		Screens.type(login, R.id.et_login_password, "newpw888");
		Screens.click(login, R.id.tv_login);
		assertEquals(UINavi.class.getName(), Screens.waitForStart(login));
	}
}
