/*
 * Checks which screen the splash starts, given the first-start, login and new-person flags kept in
 * AppContext. Each test sets those flags before start() opens a fresh splash, so one test can
 * change a flag and start again.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the splash sends each kind of user to its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UIAppStartTest {

	/**
	 * The application context, passed to every AppContext flag setter below.
	 */
	private final Context app = AppContext.appContext;

	/**
	 * Opens a new splash and returns the class name of the screen it starts.
	 */
	private String start() throws Exception {
		return Screens.waitForStart(Screens.open(UIAppStart.class));
	}

	@Test
	public void firstStartShowsTheIntroduction() throws Exception {
		// No flag set, so the default first start leads to the introduction.
		assertEquals(UIIntroduction.class.getName(), start());
	}

	@Test
	public void loggedOutUserGetsTheLogin() throws Exception {
		AppContext.setFirstStart(app, false);
		assertEquals(UILogin.class.getName(), start());
	}

	@Test
	public void loggedInUserGetsTheHomeItsFlagNames() throws Exception {
		AppContext.setFirstStart(app, false);
		AppContext.setLoginStatus(app, true);
		// "Y" leads to UINavi and "N" to MeUINavi; an empty value falls back to the login below.
		AppContext.setIsNewPerson(app, "Y");
		assertEquals(UINavi.class.getName(), start());
		AppContext.setIsNewPerson(app, "N");
		assertEquals(MeUINavi.class.getName(), start());
		// A session without the flag logs in again.
		AppContext.setIsNewPerson(app, "");
		assertEquals(UILogin.class.getName(), start());
	}
}
