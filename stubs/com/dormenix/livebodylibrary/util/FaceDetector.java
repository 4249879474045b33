// Stand-in for the DormeNix live-body SDK's FaceDetector: one shared face engine (the SDK's FaceEngine
// on the stand-in native engine), made by init or on first use and released by destroy.
package com.dormenix.livebodylibrary.util;

import android.content.Context;

import com.dormenix.FaceUtilityLib.FaceEngine;
import com.dormenix.FaceUtilityLib.FaceUtilityLibJNI;

public class FaceDetector {
    private static String modelPath = "";
    private static FaceDetector instance;

    private final FaceEngine engine;

    private FaceDetector() {
        engine = new FaceEngine(modelPath, -1, 0);
    }

    public static synchronized void init(Context context) {
        modelPath = context.getFilesDir().getAbsolutePath() + "/dormenix";
        if (instance == null) {
            instance = new FaceDetector();
        }
    }

    public static synchronized FaceDetector instance() {
        if (instance == null) {
            instance = new FaceDetector();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.engine.release();
            instance = null;
        }
    }

    public String detect(byte[] data, int width, int height, int minSize) {
        return engine.npDetect(data, width, height, minSize);
    }

    public int getLivenessScore(byte[] data, int width, int height) {
        return FaceUtilityLibJNI.livenessScore();
    }
}
