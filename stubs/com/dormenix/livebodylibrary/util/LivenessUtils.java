// Stand-in for the DormeNix live-body SDK's LivenessUtils: screen and camera geometry for the
// preview, the engine's and the server's JSON answers, the face-in-frame check, saving the frame
// that goes to the server (JPEG at files/test.jpg), and the network check.
package com.dormenix.livebodylibrary.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import com.dormenix.livebodylibrary.model.AuthResult;
import com.dormenix.livebodylibrary.model.DetectResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LivenessUtils {
    public static Point getScreenSize(Activity activity) {
        Point p = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(p);
        return p;
    }

    /** From sizes ordered smallest first: the first at least 640 wide, else the largest. */
    public static Camera.Size selectOptimalSize(List<Camera.Size> sizes) {
        for (Camera.Size s : sizes) {
            if (s.width >= 640) {
                return s;
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The display orientation that shows the camera's picture upright at this screen rotation. */
    public static int getCameraOrientation(int rotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + rotation) % 360) % 360;
        }
        return (info.orientation - rotation + 360) % 360;
    }

    public static DetectResult parseDetectResult(String detect) {
        List<int[]> faces = new ArrayList<int[]>();
        try {
            JSONArray a = new JSONObject(detect).getJSONArray("faces");
            for (int i = 0; i < a.length(); i++) {
                JSONObject f = a.getJSONObject(i);
                faces.add(new int[] {f.getInt("x"), f.getInt("y"), f.getInt("w"), f.getInt("h")});
            }
        } catch (JSONException e) {
            faces.clear();
        }
        return new DetectResult(faces);
    }

    /** Whether the first face, scaled from preview to screen pixels, lies across the screen's width. */
    public static boolean isInFrame(DetectResult result, int screenWidth, float scaleRatio) {
        if (!result.hasFace() || scaleRatio <= 0) {
            return false;
        }
        int[] f = result.getFace();
        float left = f[0] / scaleRatio;
        float right = (f[0] + f[2]) / scaleRatio;
        return left >= 0 && right <= screenWidth;
    }

    public static String saveFrame(Context context, byte[] nv21, int width, int height, DetectResult result)
            throws IOException {
        File file = new File(context.getFilesDir(), "test.jpg");
        // the NV21 frame (a Y plane, then V and U for each 2 x 2 block) as RGB: the Bitmap's JPEG is
        // written on every graphics mode, where YuvImage's native encoder writes nothing
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int uv = width * height + (row / 2) * width + (col & ~1);
                int y = nv21[row * width + col] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                argb[row * width + col] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v),
                        clamp(y + 1.772f * u));
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }

    public static AuthResult parseAuthResult(String answer) throws JSONException {
        JSONObject o = new JSONObject(answer);
        return new AuthResult(o.getString("resultCode"), o.optString("ticket", null), o.optString("guid", ""));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
