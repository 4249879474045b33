package com.dormenix.livebodylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dormenix.FaceUtilityLib.FaceUtilityLibJNI;
import com.dormenix.livebodylibrary.util.ServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * The face check screen on the stand-in camera, face engine and check server: the server's
 * verdicts on the frames the screen sends reach the caller's result intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DormeNixLivebodyActivityTest {
    private ActivityController<DormeNixLivebodyActivity> controller;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        // a face 200 px wide in the upright frame, well inside it, liveness score 90
        FaceUtilityLibJNI.setSimulatedFace(new int[] {100, 100, 200, 200, 90});
        Intent intent = new Intent().putExtra("username", "u").putExtra("password", "p");
        controller = Robolectric.buildActivity(DormeNixLivebodyActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        FaceUtilityLibJNI.setSimulatedFace(null);
        ServerClient.setSimulatedVerdict(null);
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
    }

    /** Brings the preview up, then feeds frames until the screen finishes or about five seconds pass. */
    private DormeNixLivebodyActivity runFrames() throws InterruptedException {
        final DormeNixLivebodyActivity activity = controller.get();
        final SurfaceHolder fake = ((SurfaceView) ReflectionHelpers.getField(activity, "surfaceView")).getHolder();
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, ImageFormat.NV21, 480, 640);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Thread.sleep(1100); // detection starts one second after the screen is up
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void passVerdictReturnsPassedWithTheSentImage() throws Exception {
        ServerClient.setSimulatedVerdict("1");
        DormeNixLivebodyActivity activity = runFrames();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("detectResultCode", -1));
        assertTrue(new File(result.getStringExtra("imagePath")).isFile());
    }

    @Test
    public void thirdFailVerdictReturnsFailed() throws Exception {
        ServerClient.setSimulatedVerdict("0");
        DormeNixLivebodyActivity activity = runFrames();

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("detectResultCode", -1));
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "failCount"));
    }
}
