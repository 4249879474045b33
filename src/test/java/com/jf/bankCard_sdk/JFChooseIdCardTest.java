/*
 * Runs JFChooseIdCard on a picture file the test writes and answers the activity's picker request
 * with it. The test builds RecogService and registers its binder for the service Intent, so the
 * activity reaches that binder when it binds. The service's licence result then decides what the
 * activity returns in its result Intent.
 */
package com.jf.bankCard_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.jf.ocr.sdk.R;
import com.kernal.lisence.ModeAuthFileResult;

import dalbelia.idcard.android.RecogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The ID-card picture recognition on the stand-in OCR service, whose licence check refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JFChooseIdCardTest {
    @Test
    public void licenceRefusalComesBackAsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The READ_PHONE_STATE grant is in place before the activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Card fields are set so that only the licence outcome can account for the missing
        // recogResult.
        RecogService.setSimulatedCard(new String[] {"type", "name", "number"},
                new String[] {"居民身份证", "张三", "110101199001011234"});
        // The picked picture is a four-byte file in the app cache, handed back below as a file
        // Uri.
        File picture = new File(app.getCacheDir(), "card.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        out.close();
        Intent service = new Intent(app, RecogService.class);
        // Robolectric does not run a service on bindService by itself. So the service is built and
        // created here, and the binder from its onBind is registered for this Intent.
        IBinder binder = Robolectric.buildService(RecogService.class, service).create().get().onBind(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, RecogService.class), binder);

        JFChooseIdCard activity = Robolectric.buildActivity(JFChooseIdCard.class).setup().get();
        // setup() runs onCreate, which starts the picker for a result; the test takes that Intent
        // and answers it with RESULT_OK and the file Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Idles the main looper so that work posted after the result arrives runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // The error is the exception1 string with ModeAuthFileResult.REFUSED appended.
        assertEquals(activity.getString(R.string.exception1) + ModeAuthFileResult.REFUSED, result.getStringExtra("error"));
        assertFalse(result.hasExtra("recogResult"));
        // Clears RecogService's static card so it does not carry into other tests.
        RecogService.setSimulatedCard(null, null);
    }
}
