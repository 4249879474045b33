// Stand-in for the face SDK's CameraUtil: the context of the screen that holds the camera.
package com.cytalin.camerasdk.utils;

import android.content.Context;

public class CameraUtil {
    public static Context sContext;
}
