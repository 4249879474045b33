/*
 * Tests UIAppUpdate opened with the extras isForce, URL and appMD5, and its download served from
 * loopback HTTP servers made in the test. One download finishes and is checked by its progress
 * text and file size, one fails on a closed port and is told in a toast, back on an optional offer
 * leaves the home open, and cancel is checked from the server's side: the server holds after its
 * first part until cancel is tapped, then tries to send the rest and records whether every write
 * went through.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The update screen: the new version is downloaded to its end, on any OS release; a failed download is told; back on
 * an optional update returns to the app, and cancel stops the download.
 */
@RunWith(RobolectricTestRunner.class)
public class UIAppUpdateTest {

	@Test
	public void theOfferedVersionIsDownloaded() throws Exception {
		// isForce false makes the offer optional; the URL serves 3000 bytes once and then the
		// server stops.
		Intent offer = new Intent(AppContext.appContext, UIAppUpdate.class).putExtra("isForce", false)
				.putExtra("URL", Screens.downloadWithoutLength(new byte[3000])).putExtra("appMD5", "");
		final UIAppUpdate screen = Screens.open(UIAppUpdate.class, offer);
		Screens.click(screen, R.id.update_btn);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The percentage label reads "100%" once the whole body is read; the condition is
				// checked on each looper turn.
				return "100%".equals(((TextView) screen.findViewById(R.id.percentage)).getText().toString());
			}
		}));
		// The saved file has all 3000 bytes.
		assertEquals(3000, new File(AppConfig.SAVEFILENAME).length());
	}

	@Test
	public void aFailedDownloadIsTold() throws Exception {
		Intent offer = new Intent(AppContext.appContext, UIAppUpdate.class).putExtra("isForce", false)
				.putExtra("URL", "http://127.0.0.1:1/app.apk").putExtra("appMD5", "");// nothing listens there
		UIAppUpdate screen = Screens.open(UIAppUpdate.class, offer);
		Screens.click(screen, R.id.update_btn);
		assertEquals("升级包下载失败，请稍后重试", Screens.waitForToast());
	}

	@Test
	public void backOnAnOptionalUpdateLeavesTheHomeOpen() throws Exception {
		PayHost host = Screens.pointAtHost();
		// The merchant and host let UINavi open on its main page; the host is stopped at the end,
		// and any later pointAtHost also stops one left running.
		Screens.merchant(host, "13744440011", "abc12345");
		AppContext.whichPage = NaviPage.MAIN;
		UINavi navi = Screens.open(UINavi.class);
		UIAppUpdate screen = Screens.open(UIAppUpdate.class, new Intent(AppContext.appContext, UIAppUpdate.class)
				.putExtra("isForce", false).putExtra("URL", "http://127.0.0.1:1/app.apk").putExtra("appMD5", ""));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 2 is the result code set on back for an optional offer; the home screen is not finished.
		assertEquals(2, shadowOf(screen).getResultCode());
		assertFalse(navi.isFinishing());
		PayHost.stopRunning();
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// Holds the server after its first part until the test has tapped cancel.
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Completed true when every part was written, false when a write failed because the app
		// closed the connection.
		final CompletableFuture<Boolean> sentAll = new CompletableFuture<Boolean>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				byte[] part = new byte[64 * 1024];
				try {
					// The header names a length of 1025 parts of 64 KB, 67,174,400 bytes, so after
					// the first part the app still waits for more.
					ex.sendResponseHeaders(200, 1025L * part.length);
					ex.getResponseBody().write(part);
					ex.getResponseBody().flush();
					// The download is sure to be under way, with 64 KB sent and the rest held
					// back, when cancel is tapped.
					cancelled.await();
					for (int i = 0; i < 1024; i++) {// 64 MB more, more than the sockets hold
						ex.getResponseBody().write(part);
					}
					ex.close();
					sentAll.complete(true);
				} catch (Exception e) {// the app hung up
					sentAll.complete(false);
				}
			}
		});
		server.start();
		Intent offer = new Intent(AppContext.appContext, UIAppUpdate.class).putExtra("isForce", false)
				.putExtra("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk").putExtra("appMD5", "");
		UIAppUpdate screen = Screens.open(UIAppUpdate.class, offer);
		Screens.click(screen, R.id.update_btn);
		// Some bytes in the saved file show the download had started before cancel.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(AppConfig.SAVEFILENAME).length() > 0;
			}
		}));
		Screens.click(screen, R.id.cancel_btn_98);
		// Released only after the tap, so the remaining writes meet a connection the app has
		// already given up.
		cancelled.countDown();
		// Waits at most 60 s; false means the server could not send the rest, so cancel stopped
		// the download.
		assertFalse(sentAll.get(60, TimeUnit.SECONDS));
		server.stop(0);
	}
}
