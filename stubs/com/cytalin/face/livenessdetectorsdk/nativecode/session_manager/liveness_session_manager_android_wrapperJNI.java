// Stand-in for the native liveness engine (the JNI side of the liveness session manager). The
// engine is a device: it takes the NV21 frames the SDK's wrappers hand it and answers in the engine's
// JSON frame-result format, with the face that a run or test sets through setSimulatedFace: none
// (the default) gives "no face" on every frame until the session's time runs out (state 4); a live
// face completes each action after a few frames and passes the session (state 2); a face that is
// not live fails the first action (state 3). Native objects are kept in a handle table.
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ErrorCodeOfInAction;
import com.cytalin.libcommon.utility.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class liveness_session_manager_android_wrapperJNI {
    /** Frames of a live face that complete one action. */
    public static final int FRAMES_PER_ACTION = 3;

    private static volatile Boolean simulatedFace;
    private static final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** The face in front of the camera: null none, true live, false not live (a photo, a screen). */
    public static void setSimulatedFace(Boolean live) {
        simulatedFace = live;
    }

    static final class Frame {
        int width;
        int height;
        int[] pixels;
        double recQuality;
        int faceX, faceY, faceW, faceH;
    }

    static final class Session {
        int[] actions = {};
        long timeoutMs;
        float[] faceLocation = {0, 0, 1, 1};
        long startTime = -1;
        int actionIndex;
        int framesInAction;
        int state = 1;
        final List<Integer> results = new ArrayList<Integer>();
        final List<Frame> captured = new ArrayList<Frame>();
        Frame inAction;
        Frame fanpai;
    }

    private static long put(Object o) {
        long h = nextHandle.getAndIncrement();
        objects.put(h, o);
        return h;
    }

    private static Session session(long ptr) {
        return (Session) objects.get(ptr);
    }

    private static Frame frame(long ptr) {
        return (Frame) objects.get(ptr);
    }

    public static long new_LivenessSessionManagerAndroidWrapper() {
        return put(new Session());
    }

    public static void delete_LivenessSessionManagerAndroidWrapper(long ptr) {
        objects.remove(ptr);
    }

    public static int LivenessSessionManagerAndroidWrapper_Init(long ptr, LivenessSessionManagerAndroidWrapper self, String data) {
        Session s = session(ptr);
        try {
            JSONObject config = new JSONObject(data);
            JSONArray a = config.getJSONArray("actions");
            s.actions = new int[a.length()];
            for (int i = 0; i < a.length(); i++) {
                s.actions[i] = a.getInt(i);
            }
            s.timeoutMs = config.getLong("timeoutMs");
        } catch (JSONException e) {
            return -1;
        }
        return s.actions.length == 0 ? -2 : restart(s);
    }

    public static int LivenessSessionManagerAndroidWrapper_RestartSession(long ptr, LivenessSessionManagerAndroidWrapper self) {
        return restart(session(ptr));
    }

    private static synchronized int restart(Session s) {
        s.startTime = -1;
        s.actionIndex = 0;
        s.framesInAction = 0;
        s.state = 1;
        s.results.clear();
        s.results.add(0);
        s.captured.clear();
        s.inAction = null;
        s.fanpai = null;
        return 0;
    }

    public static void LivenessSessionManagerAndroidWrapper_SetFaceLocation(long ptr, LivenessSessionManagerAndroidWrapper self,
                                                                           float x, float y, float w, float h) {
        session(ptr).faceLocation = new float[] {x, y, w, h};
    }

    public static synchronized String LivenessSessionManagerAndroidWrapper_AppendFrame(long ptr, LivenessSessionManagerAndroidWrapper self,
            byte[] image, long confPtr, ImageForVerifyConf conf, int frameId, long capturedTime, int facialAction, boolean saveImage) {
        Session s = session(ptr);
        boolean changed = false;
        int error = ErrorCodeOfInAction.OK;
        if (s.state == 1) {
            if (s.startTime < 0) {
                s.startTime = capturedTime;
            }
            Boolean face = simulatedFace;
            if (capturedTime - s.startTime >= s.timeoutMs) {
                s.state = 4;
            } else if (face == null) {
                error = ErrorCodeOfInAction.NO_FACE;
            } else if (++s.framesInAction >= FRAMES_PER_ACTION) {
                Frame f = toFrame(image, conf, s.faceLocation);
                if (saveImage) {
                    s.captured.add(f);
                }
                if (!face) {
                    s.results.set(s.actionIndex, 2);
                    s.state = 3;
                } else {
                    s.results.set(s.actionIndex, 1);
                    s.inAction = f;
                    if (s.actionIndex + 1 < s.actions.length) {
                        s.actionIndex++;
                        s.framesInAction = 0;
                        s.results.add(0);
                        changed = true;
                    } else {
                        s.fanpai = f;
                        s.state = 2;
                    }
                }
            }
        }
        try {
            JSONArray types = new JSONArray();
            for (int a : s.actions) {
                types.put(a);
            }
            JSONArray results = new JSONArray();
            for (int r : s.results) {
                results.put(new JSONObject().put("state", r));
            }
            return new JSONObject()
                    .put("rtn", 0)
                    .put("sessionState", s.state)
                    .put("isActionChanged", changed)
                    .put("currentActionIndex", s.actionIndex)
                    .put("remainTimeoutMilliSecond", Math.max(0, s.timeoutMs - (capturedTime - s.startTime)))
                    .put("errorCodeOfInAction", new JSONArray().put(error))
                    .put("actionTypes", types)
                    .put("actionResults", results)
                    .toString();
        } catch (JSONException e) {
            return "{\"rtn\":-1}";
        }
    }

    /** The frame as ARGB, with the face box (fractions of the image) as the face rectangle. */
    static Frame toFrame(byte[] nv21, ImageForVerifyConf conf, float[] box) {
        Frame f = new Frame();
        f.width = conf.width;
        f.height = conf.height;
        f.pixels = ImageUtil.nv21ToArgb(nv21, conf.width, conf.height);
        f.faceX = (int) (box[0] * conf.width);
        f.faceY = (int) (box[1] * conf.height);
        f.faceW = (int) (box[2] * conf.width);
        f.faceH = (int) (box[3] * conf.height);
        f.recQuality = 1.0;
        return f;
    }

    private static long copyOf(Frame f) {
        if (f == null) {
            return 0L;
        }
        Frame c = new Frame();
        c.width = f.width;
        c.height = f.height;
        c.pixels = f.pixels == null ? null : f.pixels.clone();
        c.recQuality = f.recQuality;
        c.faceX = f.faceX;
        c.faceY = f.faceY;
        c.faceW = f.faceW;
        c.faceH = f.faceH;
        return put(c);
    }

    public static long LivenessSessionManagerAndroidWrapper_GetInActionImage(long ptr, LivenessSessionManagerAndroidWrapper self) {
        return copyOf(session(ptr).inAction);
    }

    public static long LivenessSessionManagerAndroidWrapper_GetFanpaiClsImage(long ptr, LivenessSessionManagerAndroidWrapper self) {
        return copyOf(session(ptr).fanpai);
    }

    public static int LivenessSessionManagerAndroidWrapper_GetImageCount(long ptr, LivenessSessionManagerAndroidWrapper self) {
        return session(ptr).captured.size();
    }

    public static long LivenessSessionManagerAndroidWrapper_GetImage(long ptr, LivenessSessionManagerAndroidWrapper self, int index) {
        return copyOf(session(ptr).captured.get(index));
    }

    public static String LivenessSessionManagerAndroidWrapper_GetLivenessResult(long ptr, LivenessSessionManagerAndroidWrapper self) {
        Session s = session(ptr);
        try {
            return new JSONObject().put("sessionState", s.state).put("actionResults", new JSONArray(s.results)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** The verification package: the pieces the server checks, as JSON (no key here to seal it). */
    public static String LivenessSessionManagerAndroidWrapper_GetVerificationPackage(long ptr, LivenessSessionManagerAndroidWrapper self,
            String appId, String appKey, String facialId, String bankId, int businessId) {
        try {
            return new JSONObject()
                    .put("app_id", appId)
                    .put("app_key", appKey)
                    .put("facial_id", facialId)
                    .put("bank_id", bankId)
                    .put("business_id", businessId)
                    .put("session_state", session(ptr).state)
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static int LivenessSessionManagerAndroidWrapper_SaveFrame(long ptr, LivenessSessionManagerAndroidWrapper self,
            byte[] image, long confPtr, ImageForVerifyConf conf, int frameId, long capturedTime, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                new YuvImage(image, ImageFormat.NV21, conf.width, conf.height, null)
                        .compressToJpeg(new Rect(0, 0, conf.width, conf.height), 90, out);
            } finally {
                out.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int LivenessSessionManagerAndroidWrapper_SaveRaw(long ptr, LivenessSessionManagerAndroidWrapper self,
            byte[] image, int width, long height, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(image);
            } finally {
                out.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static long new_FacialActionCapturedFrame() {
        return put(new Frame());
    }

    public static void delete_FacialActionCapturedFrame(long ptr) {
        objects.remove(ptr);
    }

    public static int[] FacialActionCapturedFrame_getImage(long ptr, FacialActionCapturedFrame self) {
        int[] p = frame(ptr).pixels;
        return p == null ? null : p.clone();
    }

    public static void FacialActionCapturedFrame_freePixels(long ptr, FacialActionCapturedFrame self) {
        frame(ptr).pixels = null;
    }

    public static long FacialActionCapturedFrame_pPixels_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).pixels == null ? 0L : ptr;
    }

    public static void FacialActionCapturedFrame_pPixels_set(long ptr, FacialActionCapturedFrame self, long value) {
        Frame from = value == 0L ? null : frame(value);
        frame(ptr).pixels = from == null ? null : from.pixels;
    }

    public static void FacialActionCapturedFrame_recQuality_set(long ptr, FacialActionCapturedFrame self, double value) {
        frame(ptr).recQuality = value;
    }

    public static double FacialActionCapturedFrame_recQuality_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).recQuality;
    }

    public static void FacialActionCapturedFrame_width_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).width = value;
    }

    public static int FacialActionCapturedFrame_width_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).width;
    }

    public static void FacialActionCapturedFrame_height_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).height = value;
    }

    public static int FacialActionCapturedFrame_height_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).height;
    }

    public static void FacialActionCapturedFrame_faceRectX_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).faceX = value;
    }

    public static int FacialActionCapturedFrame_faceRectX_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).faceX;
    }

    public static void FacialActionCapturedFrame_faceRectY_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).faceY = value;
    }

    public static int FacialActionCapturedFrame_faceRectY_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).faceY;
    }

    public static void FacialActionCapturedFrame_faceRectW_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).faceW = value;
    }

    public static int FacialActionCapturedFrame_faceRectW_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).faceW;
    }

    public static void FacialActionCapturedFrame_faceRectH_set(long ptr, FacialActionCapturedFrame self, int value) {
        frame(ptr).faceH = value;
    }

    public static int FacialActionCapturedFrame_faceRectH_get(long ptr, FacialActionCapturedFrame self) {
        return frame(ptr).faceH;
    }
}
