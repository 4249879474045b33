/*
 * Opens BankCardScanActivity with an empty devCode, calls surfaceCreated by hand and pushes one
 * preview frame through the shadow camera. It then checks the activity's result: finishing,
 * RESULT_CANCELED, error -10401 and no bankCardInfo, even though BankCardAPI has a card set.
 */
package com.kernal.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jf.bankCard_sdk.BankCardScanActivity;

import kernal.bankcard.android.BankCardAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The bank-card scan through BankCardRecogUtils: with no licence file the card the engine reads stays back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BankCardRecogUtilsTest {
    @After
    public void tearDown() {
        BankCardAPI.setSimulatedCard(null);
    }

    @Test
    public void missingLicenceEndsTheScanWithItsCodeAndNoNumber() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BankCardAPI.setSimulatedCard(new String[] {"6222021234567890123", "工商银行", "牡丹卡", "借记卡", "01020000"});
        Intent intent = new Intent(app, BankCardScanActivity.class).putExtra("devCode", "");
        BankCardScanActivity activity = Robolectric.buildActivity(BankCardScanActivity.class, intent).setup().get();
        // Takes the preview as the first child of the content view, so this cast depends on the
        // activity's layout putting its SurfaceView there.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so surfaceCreated is called directly. After it, the
        // private camera field holds the camera read next.
        activity.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The frame is sized as NV21, 12 bits per pixel: a 320 by 240 preview would give
        // 320*240*3/2 = 115200 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("-10401", result.getStringExtra("error"));
        assertFalse(result.hasExtra("bankCardInfo"));
    }
}
