// Stand-in for the liveness view SDK's VerificationController: takes the camera's preview frames
// and runs the verification in steps: 0 idle, 1 pre-start check (each frame's mean brightness must
// be neither too dark nor too bright), 2 liveness session on the engine (LivenessDetector). All
// callbacks go to the screen on the given handler.
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ErrorCodeOfInAction;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

import java.util.ArrayList;

public class VerificationController implements Camera.PreviewCallback {
    static final int MIN_LUMA = 40;
    static final int MAX_LUMA = 220;

    private final ImageProcessParameter imageParameter;
    private final ViewUpdateEventHandlerIf view;
    private final Handler handler;
    private LivenessDetector detector;
    private volatile int step;
    private boolean prestartPassed;
    private int frameId;

    public VerificationController(Context context, ImageProcessParameter imageParameter,
                                  LivenessDetectorConfig config, ViewUpdateEventHandlerIf view, Handler handler) {
        this.imageParameter = imageParameter;
        this.view = view;
        this.handler = handler;
        try {
            detector = new LivenessDetector(config, view, handler);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.onInitializeSucc();
                }
            });
        } catch (final RuntimeException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.onInitializeFail(e);
                }
            });
        }
    }

    public void SetFaceLocation(float x, float y, float w, float h) {
        if (detector != null) {
            detector.setFaceLocation(x, y, w, h);
        }
    }

    public int getCurrentStep() {
        return step;
    }

    public void nextVerificationStep() {
        if (step == 1) {
            enterLivenessDetection();
        } else if (step == 0) {
            step = 1;
        }
    }

    public void enterLivenessDetection() {
        if (detector != null && step < 2) {
            step = 2;
            detector.start("");
        }
    }

    public void uninit() {
        step = 0;
        if (detector != null) {
            detector.stop();
            detector = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || detector == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        ImageForVerifyConf conf = FrameData.sImageConfigForVerify;
        if (conf == null || conf.width != size.width || conf.height != size.height) {
            int rotation = imageParameter == null ? 0 : imageParameter.rotation;
            boolean mirror = imageParameter != null && imageParameter.mirror;
            FrameData.sImageConfigForVerify = new ImageForVerifyConf(size.width, size.height, rotation, mirror);
        }
        frameId++;
        if (step == 1 && !prestartPassed) {
            prestart(data, size.width * size.height);
        } else if (step == 2) {
            detector.addFrame(new FrameData(data, frameId, System.currentTimeMillis()));
        }
    }

    private void prestart(byte[] data, int lumaSize) {
        long sum = 0;
        int n = Math.min(lumaSize, data.length);
        for (int i = 0; i < n; i++) {
            sum += data[i] & 0xff;
        }
        int mean = n == 0 ? 0 : (int) (sum / n);
        int code = mean < MIN_LUMA ? ErrorCodeOfInAction.TOO_DARK
                : mean > MAX_LUMA ? ErrorCodeOfInAction.TOO_BRIGHT : ErrorCodeOfInAction.OK;
        final PrestartDetectionFrame frame = new PrestartDetectionFrame(frameId, mean);
        final ArrayList<Integer> codes = new ArrayList<Integer>();
        codes.add(code);
        prestartPassed = code == ErrorCodeOfInAction.OK;
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.onPrestartFrameDetected(frame, 0, codes);
            }
        });
        if (prestartPassed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.onPrestartSuccess(null);
                }
            });
        }
    }
}
