package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update screen: the new version is downloaded to its end, on any OS release; a failed download is told. */
@RunWith(RobolectricTestRunner.class)
public class UIAppUpdateTest {

	@Test
	public void theOfferedVersionIsDownloaded() throws Exception {
		Intent offer = new Intent(AppContext.appContext, UIAppUpdate.class).putExtra("isForce", false)
				.putExtra("URL", Screens.downloadWithoutLength(new byte[3000])).putExtra("appMD5", "");
		final UIAppUpdate screen = Screens.open(UIAppUpdate.class, offer);
		Screens.click(screen, R.id.update_btn);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "100%".equals(((TextView) screen.findViewById(R.id.percentage)).getText().toString());
			}
		}));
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
}
