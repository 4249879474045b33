// Stand-in for the native ID-card captor engine (the JNI side of the SDK's captor wrappers). The
// engine is a device: it takes the NV21 frames it is handed and answers with the card that a run
// or test sets through setSimulatedCard: with a card in view a frame is captured (status 0) and
// becomes the best frame; without one each frame answers status 1 (no card). Native objects are
// kept in a handle table.
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.cytalin.libcommon.utility.ImageUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class idcard_captor_android_wrapperJNI {
    public static final int STATUS_CAPTURED = 0;
    public static final int STATUS_NO_CARD = 1;

    private static volatile boolean simulatedCard;
    private static final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public static void setSimulatedCard(boolean inView) {
        simulatedCard = inView;
    }

    static final class Frame {
        int width;
        int height;
        int[] pixels;
    }

    static final class Captor {
        int cardType;
        Frame best;
    }

    private static long put(Object o) {
        long h = nextHandle.getAndIncrement();
        objects.put(h, o);
        return h;
    }

    private static Captor captor(long ptr) {
        return (Captor) objects.get(ptr);
    }

    private static Frame frame(long ptr) {
        return (Frame) objects.get(ptr);
    }

    public static long new_IDCardCaptorAndroidWrapper() {
        return put(new Captor());
    }

    public static void delete_IDCardCaptorAndroidWrapper(long ptr) {
        objects.remove(ptr);
    }

    public static int IDCardCaptorAndroidWrapper_Init(long ptr, IDCardCaptorAndroidWrapper self, String config, int cardType) {
        captor(ptr).cardType = cardType;
        return 0;
    }

    public static int IDCardCaptorAndroidWrapper_Reset(long ptr, IDCardCaptorAndroidWrapper self) {
        captor(ptr).best = null;
        return 0;
    }

    public static int IDCardCaptorAndroidWrapper_AppendFrame(long ptr, IDCardCaptorAndroidWrapper self, byte[] image,
            long confPtr, ImageForVerifyConf conf, int frameId, long frameTimeStamp, int frameQuality, boolean isMirror) {
        if (!simulatedCard) {
            return STATUS_NO_CARD;
        }
        Frame f = new Frame();
        f.width = conf.width;
        f.height = conf.height;
        f.pixels = ImageUtil.nv21ToArgb(image, conf.width, conf.height);
        captor(ptr).best = f;
        return STATUS_CAPTURED;
    }

    public static int IDCardCaptorAndroidWrapper_SaveFrame(long ptr, IDCardCaptorAndroidWrapper self, byte[] image,
            long confPtr, ImageForVerifyConf conf, int frameId, long frameTimeStamp, String outFileName) {
        try {
            FileOutputStream out = new FileOutputStream(outFileName);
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

    public static long IDCardCaptorAndroidWrapper_GetBestFrame(long ptr, IDCardCaptorAndroidWrapper self) {
        Frame best = captor(ptr).best;
        Frame c = new Frame();
        if (best != null) {
            c.width = best.width;
            c.height = best.height;
            c.pixels = best.pixels.clone();
        }
        return put(c);
    }

    public static long new_CardCaptureBestFrameForJava() {
        return put(new Frame());
    }

    public static void delete_CardCaptureBestFrameForJava(long ptr) {
        objects.remove(ptr);
    }

    public static void CardCaptureBestFrameForJava_width_set(long ptr, CardCaptureBestFrameForJava self, int value) {
        frame(ptr).width = value;
    }

    public static int CardCaptureBestFrameForJava_width_get(long ptr, CardCaptureBestFrameForJava self) {
        return frame(ptr).width;
    }

    public static void CardCaptureBestFrameForJava_height_set(long ptr, CardCaptureBestFrameForJava self, int value) {
        frame(ptr).height = value;
    }

    public static int CardCaptureBestFrameForJava_height_get(long ptr, CardCaptureBestFrameForJava self) {
        return frame(ptr).height;
    }

    public static long CardCaptureBestFrameForJava_pPixels_get(long ptr, CardCaptureBestFrameForJava self) {
        return frame(ptr).pixels == null ? 0L : ptr;
    }

    public static void CardCaptureBestFrameForJava_pPixels_set(long ptr, CardCaptureBestFrameForJava self, long value) {
        Frame from = value == 0L ? null : frame(value);
        frame(ptr).pixels = from == null ? null : from.pixels;
    }

    public static int[] CardCaptureBestFrameForJava_getImage(long ptr, CardCaptureBestFrameForJava self) {
        int[] p = frame(ptr).pixels;
        return p == null ? null : p.clone();
    }

    public static void CardCaptureBestFrameForJava_freePixels(long ptr, CardCaptureBestFrameForJava self) {
        frame(ptr).pixels = null;
    }
}
