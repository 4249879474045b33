/*
 * Drives the login screen under Robolectric against a host that setUp points the screens at and
 * tearDown stops, with a fresh phone number per test. register fills the register tab, using the
 * SMS code the host sent, and returns the class name of the screen that opens. typeLogin fills and
 * submits the login tab. The login tests register first and then log out, so the login runs from a
 * logged-out state.
 */
package com.rennemex.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.UINavi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen against the stand-in host: registering (with the SMS code the host sends) and
 * logging in, the host's refusal of a wrong password, and the empty field the screen checks.
 */
@RunWith(RobolectricTestRunner.class)
public class UILoginTest {

	/**
	 * Static and never reset, so each setUp builds a different phone and no registration meets a
	 * number already taken; the first test gets 13712340001.
	 */
	private static int users;
	private PayHost host;
	private String phone;

	@Before
	public void setUp() throws Exception {
		// The host is kept because register needs it to read the SMS code that was sent to this
		// phone.
		host = Screens.pointAtHost();
		phone = "1371234" + String.format("%04d", ++users);
	}

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	/** Registers the phone on the register tab of a login screen; the screen it opens. */
	private String register(String password) throws Exception {
		final UILogin login = Screens.open(UILogin.class);
		((RadioGroup) login.findViewById(R.id.rg_login_register_case)).check(R.id.rb_register);
		Screens.type(login, R.id.et_register_name, phone);
		Screens.typeSmsCode(login, host, phone);
		Screens.type(login, R.id.et_register_password, password);
		((CheckBox) login.findViewById(R.id.cb_register_protocol)).setChecked(true);
		Screens.click(login, R.id.tv_register);
		// Waits for the screen the register tap starts and returns its class name, which the first
		// test compares with UIRegisterSuccess.
		return Screens.waitForStart(login);
	}

	private UILogin typeLogin(String name, String password) {
		UILogin login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, name);
		Screens.type(login, R.id.et_login_password, password);
		Screens.click(login, R.id.tv_login);
		return login;
	}

	@Test
	public void registeringLogsTheNewMerchantIn() throws Exception {
		assertEquals(UIRegisterSuccess.class.getName(), register("abc12345"));
		assertTrue(AppContext.isLoginStatus());
		// no details yet: a visitor without a customer number
		assertEquals("VISITOR", AppContext.getOperatorType());
		assertEquals("", AppContext.getCustomerNo());
	}

	@Test
	public void loggingInOpensTheHome() throws Exception {
		register("abc12345");
		// Logs out after registering, so the login below starts from the logged-out state that the
		// next assertion confirms.
		AppContext.logout(AppContext.appContext);
		assertFalse(AppContext.isLoginStatus());

		UILogin login = typeLogin(phone, "abc12345");
		assertEquals(UINavi.class.getName(), Screens.waitForStart(login));
		assertTrue(AppContext.isLoginStatus());
		assertEquals(phone, AppContext.getUserName());
	}

	@Test
	public void wrongPasswordShowsTheHostsRefusal() throws Exception {
		register("abc12345");
		AppContext.logout(AppContext.appContext);
		// Clears the toasts raised during registration, so the toast read below comes from the
		// login attempt.
		ShadowToast.reset();

		UILogin login = typeLogin(phone, "wrong123");
		assertEquals("wrong password", Screens.waitForToast());
		assertNull(Screens.started(login));
		assertFalse(AppContext.isLoginStatus());
	}

	@Test
	public void emptyPhoneNumberIsNotSent() throws Exception {
		UILogin login = typeLogin("", "abc12345");
		// The screen answers an empty name with its own hint text and starts no screen.
		assertEquals(login.getString(R.string.login_usname_hint), Screens.waitForToast());
		assertNull(Screens.started(login));
	}
}
