package com.cytalin.liveness.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.liveness_session_manager_android_wrapperJNI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The liveness screen on the stand-in camera and engine: the engine's verdict on the frames the
 * screen hands on reaches the caller's result intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SampleLivenessActivityLFTTest {
    private ActivityController<SampleLivenessActivityLFT> controller;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        controller = Robolectric.buildActivity(SampleLivenessActivityLFT.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        liveness_session_manager_android_wrapperJNI.setSimulatedFace(null);
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
    }

    /** Feeds mid-grey preview frames until the screen finishes or shows a toast, for at most 20 seconds. */
    private void runFrames(SampleLivenessActivityLFT activity) throws InterruptedException {
        Object photoModule = ReflectionHelpers.getField(activity, "mPhotoModule");
        Camera camera = ReflectionHelpers.getField(photoModule, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 400 && !activity.isFinishing() && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void livePassReturnsTheVerificationPackage() throws Exception {
        liveness_session_manager_android_wrapperJNI.setSimulatedFace(true);
        SampleLivenessActivityLFT activity = controller.get();
        runFrames(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] pkg = shadowOf(activity).getResultIntent().getByteArrayExtra("mPackageByteArray");
        assertNotNull(pkg);
        JSONObject json = new JSONObject(new String(pkg, Charset.forName("UTF-8")));
        assertEquals(4, json.getInt("business_id"));
        // the worker packs the JPEG of the action frame and the device/app description
        assertEquals(1, new JSONObject(json.getString("facial_id")).getJSONArray("jpeg_list").length());
        assertTrue(new JSONObject(json.getString("app_key")).has("app"));
    }

    @Test
    public void livePassAfterLeavingAndReturningToTheScreen() throws Exception {
        liveness_session_manager_android_wrapperJNI.setSimulatedFace(true);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        SampleLivenessActivityLFT activity = controller.get();
        runFrames(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theScreenOpensAgainAfterItWasOpenedTenTimes() {
        for (int i = 0; i < 10; i++) {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(SampleLivenessActivityLFT.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void faceThatIsNotLiveLeavesNoResult() throws Exception {
        liveness_session_manager_android_wrapperJNI.setSimulatedFace(false);
        SampleLivenessActivityLFT activity = controller.get();
        runFrames(activity);

        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("活体检测失败", ShadowToast.getTextOfLatestToast());
    }
}
