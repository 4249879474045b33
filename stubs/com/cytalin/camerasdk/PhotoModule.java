// Stand-in for the face SDK's camera module. The camera is a device: this opens the one the screen
// names in its intent ("android.intent.extras.CAMERA_FACING"), picks the preview size nearest the
// intent's "target-preview-ratio", previews on the given view when it is a SurfaceView, and hands
// each NV21 preview frame to the callback on the callback's handler thread.
package com.cytalin.camerasdk;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;

import com.cytalin.camerasdk.utils.CameraUtil;
import com.cytalin.libcommon.utility.LogUtil;

public class PhotoModule {
    private static final String TAG = "PhotoModule";
    private Activity activity;
    private View previewView;
    private Camera camera;
    private Camera.PreviewCallback callback;
    private Handler callbackHandler;

    public void init(Activity activity, View previewView) {
        this.activity = activity;
        this.previewView = previewView;
        CameraUtil.sContext = activity;
    }

    public void setPlaneMode(boolean planeMode, boolean keepRatio) {
    }

    public void onStart() {
        int id = activity.getIntent().getIntExtra("android.intent.extras.CAMERA_FACING", 0);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "failed to open camera " + id, e);
            return;
        }
        float ratio = activity.getIntent().getFloatExtra("target-preview-ratio", 4f / 3);
        Camera.Parameters p = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (best == null || Math.abs((float) s.width / s.height - ratio)
                    < Math.abs((float) best.width / best.height - ratio)) {
                best = s;
            }
        }
        if (best != null) {
            p.setPreviewSize(best.width, best.height);
            camera.setParameters(p);
        }
    }

    public void onResume() {
        if (camera == null) {
            return;
        }
        try {
            if (previewView instanceof SurfaceView) {
                camera.setPreviewDisplay(((SurfaceView) previewView).getHolder());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "failed to set the preview display", e);
        }
        installCallback();
        camera.startPreview();
    }

    public void setPreviewDataCallback(Camera.PreviewCallback callback, Handler handler) {
        this.callback = callback;
        this.callbackHandler = handler;
        installCallback();
    }

    private void installCallback() {
        if (camera == null || callback == null) {
            return;
        }
        final Camera.PreviewCallback cb = callback;
        final Handler h = callbackHandler;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, final Camera cam) {
                if (h == null) {
                    cb.onPreviewFrame(data, cam);
                    return;
                }
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onPreviewFrame(data, cam);
                    }
                });
            }
        });
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void onStop() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
