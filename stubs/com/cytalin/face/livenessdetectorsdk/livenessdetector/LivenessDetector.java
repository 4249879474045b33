// Stand-in for the liveness SDK's LivenessDetector: owns one engine session (through the SDK's
// session-manager wrapper), the frame buffer and the SDK's LivenessDetectorWorker thread that feeds
// the engine and posts the results to the listener on the given handler.
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.detector.LivenessDetectorWorker;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.LivenessSessionManagerAndroidWrapper;

public class LivenessDetector {
    private final Handler handler;
    private final LivenessStatusListenerIf listener;
    private final FrameBuffer frameBuffer = new FrameBuffer(10);
    private final LivenessSessionManagerAndroidWrapper sessionManager = new LivenessSessionManagerAndroidWrapper();
    private LivenessDetectorWorker worker;

    /** Throws IllegalStateException when the engine refuses the config. */
    public LivenessDetector(LivenessDetectorConfig config, LivenessStatusListenerIf listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        int rtn = sessionManager.Init(config.toJson());
        if (rtn != 0) {
            sessionManager.delete();
            throw new IllegalStateException("liveness engine init failed: " + rtn);
        }
    }

    public void setFaceLocation(float x, float y, float w, float h) {
        sessionManager.SetFaceLocation(x, y, w, h);
    }

    public void start(String userDefinedContent) {
        if (worker == null) {
            worker = new LivenessDetectorWorker(this, userDefinedContent);
            worker.start();
        }
    }

    public boolean addFrame(FrameData frame) {
        return frameBuffer.put(frame);
    }

    public void stop() {
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        sessionManager.delete();
    }

    public Handler getHandler() {
        return handler;
    }

    public LivenessStatusListenerIf getLivenessResultListener() {
        return listener;
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public LivenessSessionManagerAndroidWrapper getSessionManagerSync() {
        return sessionManager;
    }
}
