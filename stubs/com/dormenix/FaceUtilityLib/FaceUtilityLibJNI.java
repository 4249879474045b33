// Stand-in for the native face engine of the DormeNix live-body SDK (the JNI side of the SDK's
// FaceEngine). The engine is a device: face detection answers with the face that a run or test sets
// through setSimulatedFace (a rectangle in the upright frame, whose width is the preview height, and
// a liveness score 0-100); none set, no face is found. The mean grey level is computed from the frame.
package com.dormenix.FaceUtilityLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FaceUtilityLibJNI {
    private static volatile int[] simulatedFace;
    private static final Map<Long, String> engines = new ConcurrentHashMap<Long, String>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** The face in front of the camera, {x, y, width, height, score}; null for none. */
    public static void setSimulatedFace(int[] face) {
        simulatedFace = face;
    }

    /** Liveness score (0-100) of the face in view, 0 without one. */
    public static int livenessScore() {
        int[] f = simulatedFace;
        return f == null ? 0 : f[4];
    }

    public static long new_FaceEngine(String modelPath, int gpuid, int modelType) {
        long h = nextHandle.getAndIncrement();
        engines.put(h, modelPath == null ? "" : modelPath);
        return h;
    }

    public static void delete_FaceEngine(long ptr) {
        engines.remove(ptr);
    }

    public static int FaceEngine_computegraymeans(long ptr, FaceEngine self, byte[] data, int width, int height) {
        int n = Math.min(width * height, data.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += data[i] & 0xff;
        }
        return n == 0 ? 0 : (int) (sum / n);
    }

    /** {"faces":[{"x":..,"y":..,"w":..,"h":..}]}, the faces at least minSize wide. */
    public static String FaceEngine_npdetect(long ptr, FaceEngine self, byte[] data, int width, int height, int minSize) {
        int[] f = simulatedFace;
        JSONArray faces = new JSONArray();
        try {
            if (f != null && f[2] >= minSize) {
                faces.put(new JSONObject().put("x", f[0]).put("y", f[1]).put("w", f[2]).put("h", f[3]));
            }
            return new JSONObject().put("faces", faces).toString();
        } catch (JSONException e) {
            return "{\"faces\":[]}";
        }
    }
}
