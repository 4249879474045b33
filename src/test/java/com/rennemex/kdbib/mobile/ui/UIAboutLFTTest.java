/*
 * Drives the about screen and the update screen it opens through the Screens helpers. Most tests
 * point the app at a fresh PayHost, register a merchant on it, set the version the host offers,
 * then tap the update check and open the intent that the tap starts, as the system would. The two
 * download tests grant both storage permissions first; one points the offer at a loopback server
 * that sends 3000 bytes without a length and checks the saved file. tearDown stops the host after
 * every test, and tests that open Update directly start none.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * About the app: its version, and the update check that opens the update screen with the version
 * the host offers; back on an optional update returns to the app, and the download asks to write the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UIAboutLFTTest {

	@After
	public void tearDown() {
		// Runs even after a failed test, so no host keeps listening into the next one.
		PayHost.stopRunning();
	}

	@Test
	public void theUpdateCheckOpensTheOfferedVersion() throws Exception {
		PayHost host = Screens.pointAtHost();
		// The merchant stays logged in, so the about screen's check below asks the host as that
		// merchant.
		Screens.merchant(host, "13744440001", "abc12345");
		// After this call with false, the offer comes back with appUpdateType "O", as asserted
		// below.
		host.setLatestAppVersion("9.9.9", false);

		UIAboutLFT about = Screens.open(UIAboutLFT.class);
		// The version line is "V ", a space, then AppContext.versionName.
		assertTrue(Screens.texts(about).contains("V " + AppContext.versionName));
		Screens.click(about, R.id.rl_check_update);
		// waitForNext takes the start, so follow() below opens it; with no start within 30 s it
		// returns null and the next line throws.
		Intent update = Screens.waitForNext(about);
		assertEquals(Update.class.getName(), update.getComponent().getClassName());
		assertEquals("O", ((AppUpdate) update.getSerializableExtra("result")).appUpdateType);

		Update screen = (Update) Screens.follow(update);
		assertTrue(Screens.texts(screen).toString(), Screens.texts(screen).toString().contains("9.9.9"));
	}

	@Test
	public void backOnAnOptionalUpdateLeavesTheHomeOpen() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13744440003", "abc12345");
		host.setLatestAppVersion("9.9.9", false);
		// Set before UINavi opens, so the navigation screen shows its main page.
		AppContext.whichPage = NaviPage.MAIN;
		UINavi navi = Screens.open(UINavi.class);

		UIAboutLFT about = Screens.open(UIAboutLFT.class);
		Screens.click(about, R.id.rl_check_update);
		Update screen = (Update) Screens.follow(Screens.waitForNext(about));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 2 is the result code the screen sets on back; navi not finishing shows the home stays
		// open.
		assertEquals(2, shadowOf(screen).getResultCode());
		assertFalse(navi.isFinishing());
	}

	@Test
	public void theDownloadAsksToWriteTheStorage() throws Exception {
		AppUpdate offered = new AppUpdate();
		offered.appNewVer = "9.9.9";
		// Opened directly with an offer that names only its version; no host is needed and no
		// permission has been granted.
		Update screen = Screens.open(Update.class, new Intent(AppContext.appContext, Update.class).putExtra("result", offered));
		Screens.click(screen, R.id.bt_update_immediately);
		// With no storage permission granted, the tap asks for it instead of starting the
		// download.
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void anUpdateWithoutALengthDownloadsToTheEnd() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13744440002", "abc12345");
		host.setLatestAppVersion("9.9.9", false);

		UIAboutLFT about = Screens.open(UIAboutLFT.class);
		Screens.click(about, R.id.rl_check_update);
		Intent update = Screens.waitForNext(about);
		AppUpdate offered = (AppUpdate) update.getSerializableExtra("result");
		// The offered URL is replaced with a one-time loopback server that answers with 3000 zero
		// bytes and no length.
		offered.appUpdateURL = Screens.downloadWithoutLength(new byte[3000]);
		// Putting the offer back makes sure the intent the screen opens with carries the new URL.
		update.putExtra("result", offered);
		// Granted up front, so the tap below starts the download rather than asking for permission
		// as in the test before.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Update screen = (Update) Screens.follow(update);
		Screens.click(screen, R.id.bt_update_immediately);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The install button turns enabled only once the download has ended; waitFor gives
				// it at most 30 s.
				return screen.findViewById(R.id.bt_intall_immediately).isEnabled();
			}
		}));
		// All 3000 bytes are on disk, so reading went on to the end of the stream without a length
		// to count down.
		assertEquals(3000, new File(AppConfig.SAVEFILENAME).length());
	}

	@Test
	public void aFailedDownloadIsTold() throws Exception {
		AppUpdate offered = new AppUpdate();
		offered.appNewVer = "9.9.9";
		offered.appUpdateURL = "http://127.0.0.1:1/app.apk";// nothing listens there
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Update screen = Screens.open(Update.class, new Intent(AppContext.appContext, Update.class).putExtra("result", offered));
		Screens.click(screen, R.id.bt_update_immediately);
		assertEquals("升级包下载失败，请稍后重试", Screens.waitForToast());
	}
}
