/*
 * Checks the About-us version check and the update screen against the test host MeHost. open
 * starts the host, logs in, records page version 1.0.0 and builds UIAboutUs. check taps the check
 * button and waits until either a screen start is recorded or a notice appears, then returns the
 * started intent, which is null when only a notice came. The update tests build UIAppUpdate from
 * that intent, sometimes with its URL replaced, and then watch the permission request, the
 * percentage text or the failure notice.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * About us and the app update: the version check asks the host (res/update); a newer version it
 * offers opens UIAppUpdate with its address, optional or forced as the host says; its download asks to write the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UIAboutUsTest {
    private UIAboutUs about;

    @Before
    public void open() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // the version of the bundled pages, which the home screen notes when it loads them
        AppContext.setPageVersion(RuntimeEnvironment.getApplication(), "1.0.0");
        // setup() runs the activity through create, start and resume, so its views can be clicked
        // at once.
        about = Robolectric.buildActivity(UIAboutUs.class).setup().get();
    }

    private Intent check() throws Exception {
        about.findViewById(R.id.safe_about_check).performClick();
        // Either outcome ends the wait: a newer version starts a screen, while no update only
        // posts a notice.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(about).peekNextStartedActivity() != null || MeHost.lastNotice() != null;
            }
        });
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // that its own click caused.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionOpensTheUpdate() throws Exception {
        MeHost.host.setLatestAppVersion("99.0.0", false);
        Intent update = check();
        assertEquals(UIAppUpdate.class.getName(), update.getComponent().getClassName());
        // Because the default is true, the extra must be present and false, matching the false
        // given to setLatestAppVersion.
        assertFalse(update.getBooleanExtra("isForce", true));
        UIAppUpdate screen = Robolectric.buildActivity(UIAppUpdate.class, update).setup().get();
        assertEquals(screen.getString(R.string.app_update_optional),
                ((TextView) screen.findViewById(R.id.updateTips)).getText().toString());
    }

    @Test
    public void noNewerVersionSaysSo() throws Exception {
        MeHost.host.setLatestAppVersion(null, false);
        check();
        assertEquals(about.getString(R.string.app_update_no_update), MeHost.lastNotice());
    }

    @Test
    public void theDownloadAsksToWriteTheStorage() throws Exception {
        MeHost.host.setLatestAppVersion("99.0.0", false);
        UIAppUpdate screen = Robolectric.buildActivity(UIAppUpdate.class, check()).setup().get();
        // No storage permission has been granted here, so the tap records a permission request
        // instead of downloading.
        screen.findViewById(R.id.update_btn).performClick();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void anUpdateWithoutALengthDownloadsToTheEnd() throws Exception {
        MeHost.host.setLatestAppVersion("99.0.0", false);
        Intent update = check();
        // The URL is swapped for one that Screens builds around 3000 zero bytes. The test passes
        // only when the percentage reaches 100% and the saved file holds all 3000 bytes.
        update.putExtra("URL", Screens.downloadWithoutLength(new byte[3000]));
        // Both storage permissions are granted before the screen is built, so the tap goes
        // straight to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final UIAppUpdate screen = Robolectric.buildActivity(UIAppUpdate.class, update).setup().get();
        screen.findViewById(R.id.update_btn).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "100%".equals(((TextView) screen.findViewById(R.id.percentage)).getText().toString());
            }
        });
        assertEquals("100%", ((TextView) screen.findViewById(R.id.percentage)).getText().toString());
        assertEquals(3000, new File(AppConfig.SAVEFILENAME).length());
    }

    @Test
    public void aFailedDownloadIsTold() throws Exception {
        MeHost.host.setLatestAppVersion("99.0.0", false);
        Intent update = check();
        update.putExtra("URL", "http://127.0.0.1:1/app.apk");// nothing listens there
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UIAppUpdate screen = Robolectric.buildActivity(UIAppUpdate.class, update).setup().get();
        screen.findViewById(R.id.update_btn).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // The failure notice is matched as literal text, not through a string resource.
                return "升级包下载失败，请稍后重试".equals(MeHost.lastNotice());
            }
        });
        assertEquals("升级包下载失败，请稍后重试", MeHost.lastNotice());
    }
}
