package com.rennemex.kdbib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric against the stand-in payment host (not a test: run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false).
 * It launches the activity that the manifest names for MAIN/LAUNCHER and follows the screens the
 * program opens, printing each screen's class and texts and drawing it to <build dir>/start/n-Screen.png
 * (target/start/ unless -DbuildDir says otherwise):
 * first on a new install (splash, introduction); then for a returning user who is logged out (splash,
 * login), who registers on the login screen with the code the host sent; then for the logged-in user
 * (splash, home); then, logged out again, logging in with the password; then, when the bank has opened a
 * big-POS merchant on the same phone (PayHost.openMerchant), finding the password on the login screen for
 * that merchant (its ID number and card), logging in and choosing it: the merchant edition's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final String PHONE = "13912345678";
	private static final String PASSWORD = "abc12345";
	private static final String NEW_PASSWORD = "new12345";
	/**
	 * The reset screen checks these. They must stay equal to what openMerchant is given.
	 */
	private static final String BIG_POS_ID = "110105198503152014";
	private static final String BIG_POS_CARD = "6222020000000001";

	/**
	 * Numbers the PNG files in the order the screens are drawn, starting at 1.
	 */
	private int shots;

	@After
	public void stopHost() {
		PayHost.stopRunning();
	}

	@Test
	public void start() throws Exception {
		final PayHost host = Screens.pointAtHost();
		MeHost.onWifi(); // the device's network (the merchant edition's home reads its type)
		System.out.println("stand-in payment host: " + host.httpBase() + " and " + host.address() + ":" + host.socketPort());

		System.out.println("== new install");
		launch();

		System.out.println("== returning user, logged out: registers on the login screen");
		// With first start cleared, the launcher skips the introduction and opens the login
		// screen.
		AppContext.setFirstStart(AppContext.appContext, false);
		Activity login = launch();
		// This is not a test: if another screen is shown, these steps are skipped rather than
		// failing.
		if (login != null && login.findViewById(R.id.rb_register) != null) {
			((RadioGroup) login.findViewById(R.id.rg_login_register_case)).check(R.id.rb_register);
			Screens.type(login, R.id.et_register_name, PHONE);
			Screens.typeSmsCode(login, host, PHONE);
			Screens.type(login, R.id.et_register_password, PASSWORD);
			((CheckBox) login.findViewById(R.id.cb_register_protocol)).setChecked(true);
			show(login);
			Screens.click(login, R.id.tv_register);
			follow(login, 2);
		}

		System.out.println("== logged-in user");
		launch();

		System.out.println("== after logging out: logs in on the login screen");
		// Logging out makes the next launch land on the login screen again.
		AppContext.logout(AppContext.appContext);
		login = launch();
		if (login != null && login.findViewById(R.id.tv_login) != null) {
			Screens.type(login, R.id.et_login_name, PHONE);
			Screens.type(login, R.id.et_login_password, PASSWORD);
			show(login);
			Screens.click(login, R.id.tv_login);
			follow(login, 2);
		}

		System.out.println("== the bank has opened a big-POS merchant on the phone: finds the password, logs in, chooses it");
		// The merchant must exist at the host before the login and reset screens ask for the
		// phone's merchants.
		host.openMerchant(PHONE, "Big POS Shop", "李四", BIG_POS_ID, BIG_POS_CARD);
		AppContext.logout(AppContext.appContext);
		login = launch();
		if (login != null && login.findViewById(R.id.tv_forgot_password) != null) {
			Screens.click(login, R.id.tv_forgot_password);
			Activity forgot = follow(login, 1);
			Screens.type(forgot, R.id.et_phone, PHONE);
			Screens.typeSmsCode(forgot, host, PHONE);
			show(forgot);
			Screens.click(forgot, R.id.btn_next);
			Activity reset = follow(forgot, 1);
			Screens.click(reset, R.id.tv_choose_custom);
			RecyclerView merchants = (RecyclerView) reset.findViewById(R.id.rv_customer_list);
			show(reset);
			// Row 0 is the merchant registered earlier in this run.
			PayFixture.row(merchants, 1).performClick(); // the bank's merchant, listed after the registered one
			Screens.type(reset, R.id.et_forgot_id, BIG_POS_ID);
			Screens.type(reset, R.id.et_forgot_card, BIG_POS_CARD);
			Screens.type(reset, R.id.et_forgot_new_pwd, NEW_PASSWORD);
			Screens.type(reset, R.id.et_forgot_repwd, NEW_PASSWORD);
			show(reset);
			Screens.click(reset, R.id.tv_next);
			// Waiting for the toast lets the reset screen finish before typing on the login
			// screen.
			System.out.println("  toast: " + Screens.waitForToast());
			// back on the login screen
			Screens.type(login, R.id.et_login_name, PHONE);
			Screens.type(login, R.id.et_login_password, NEW_PASSWORD);
			show(login);
			Screens.click(login, R.id.tv_login);
			Activity choose = follow(login, 1);
			merchants = (RecyclerView) choose.findViewById(R.id.rv_customer_list);
			PayFixture.row(merchants, 1).performClick(); // the bank's merchant, listed after the registered one
			follow(choose, 1);
		}
	}

	/** Starts the launcher activity of the manifest and follows what it opens. */
	private Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppContext.appContext.getPackageName());
		ResolveInfo launcher = AppContext.appContext.getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity first = Robolectric.buildActivity(screen, main).setup().get();
		show(first);
		// Four steps cover splash to introduction, login or home.
		return follow(first, 4);
	}

	/** Follows the screens that the program opens, from the given one, at most the given number. */
	private Activity follow(Activity from, int steps) throws Exception {
		Activity last = from;
		for (int i = 0; i < steps; i++) {
			Activity next = Screens.follow(Screens.waitForNext(last));
			// Stops when nothing new opens, so steps is only an upper bound.
			if (next == null) {
				break;
			}
			show(next);
			last = next;
		}
		return last;
	}

	/** The build directory (-DbuildDir, by default target): the parent of the test classes this class is in. */
	private static File buildDir() throws Exception {
		File f = new File(StartApp.class.getResource("StartApp.class").toURI());
		// Climbs one folder per part of the class name. For
		// test-classes/com/rennemex/kdbib/StartApp.class the four parts reach test-classes, and
		// its parent is the build directory.
		for (String ignored : StartApp.class.getName().split("\\.")) {
			f = f.getParentFile();
		}
		return f.getParentFile();
	}

	private void show(Activity screen) throws Exception {
		// Lets the screen settle (and its pressed/checked drawables finish their animations).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String name = screen.getClass().getSimpleName();
		File png = new File(buildDir(), "start/" + (++shots) + "-" + name + ".png");
		Screens.png(screen, png);
		System.out.println(screen.getClass().getName() + "  " + Screens.texts(screen) + "  -> " + png);
		if (screen instanceof TabActivity) {
			// The screen of the tab it shows.
			Intent tab = Screens.currentTab(((TabActivity) screen).getTabHost());
			if (tab != null) {
				System.out.print("  its tab: ");
				// The print above has no newline, so the tab's own line follows "its tab:".
				show(Screens.follow(tab));
			}
		}
	}
}
