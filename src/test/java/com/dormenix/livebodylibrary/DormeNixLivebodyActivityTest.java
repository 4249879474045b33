package com.dormenix.livebodylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dormenix.FaceUtilityLib.FaceUtilityLibJNI;
import com.dormenix.livebodylibrary.util.ServerClient;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;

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

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The face check screen on the stand-in camera, face engine and check server: the server's
 * verdicts on the frames the screen sends reach the caller's result intent (a passed check, with
 * its picture, in MeUIRecogntionTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DormeNixLivebodyActivityTest {
    private ActivityController<DormeNixLivebodyActivity> controller;

    @Before
    public void setUp() {
        // a face 200 px wide in the upright frame, well inside it, liveness score 90
        FaceUtilityLibJNI.setSimulatedFace(new int[] {100, 100, 200, 200, 90});
        Intent intent = new Intent().putExtra("username", "u").putExtra("password", "p");
        controller = Robolectric.buildActivity(DormeNixLivebodyActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        // The simulated face and verdict are static, so both are cleared before the next test
        // runs.
        FaceUtilityLibJNI.setSimulatedFace(null);
        ServerClient.setSimulatedVerdict(null);
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * The face before the front camera: brings the preview up on the surface a device gives and
     * hands the camera's frames to the screen until it finishes, the next one when the screen has
     * dealt with the last (so that no check runs on after the screen's verdict).
     */
    public static void lookIntoCamera(final DormeNixLivebodyActivity activity) throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Added before the surface calls below, after which the camera field is read.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        final SurfaceHolder fake = ((SurfaceView) ReflectionHelpers.getField(activity, "surfaceView")).getHolder();
        final Surface surface = new Surface(new SurfaceTexture(0));
        // getSurface gives a real Surface backed by a SurfaceTexture; every other call goes to the
        // view's own holder.
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
        // Called directly, in the order a device gives them: created, then changed to 480x640.
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, ImageFormat.NV21, 480, 640);
        final Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One mid-grey NV21 frame of the preview size.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        MePay.await("the face check's end", new Callable<Boolean>() {
            public Boolean call() {
                Thread checking = ReflectionHelpers.getField(activity, "detectThread");
                // A frame is handed on only while no check thread runs, after idling for what the
                // last check posted, so no two checks overlap.
                if (checking == null || !checking.isAlive()) {
                    MePay.idle(); // what the last frame's check posted
                    if (!activity.isFinishing()) {
                        shadowOf(camera).invokePreviewCallback(frame);
                    }
                }
                // The wait ends once the screen finishes.
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void thirdFailVerdictReturnsFailed() throws Exception {
        // With every verdict "0" the screen finishes after the third failure, with
        // detectResultCode 0.
        ServerClient.setSimulatedVerdict("0");
        DormeNixLivebodyActivity activity = controller.get();
        lookIntoCamera(activity);

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("detectResultCode", -1));
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "failCount"));
    }
}
