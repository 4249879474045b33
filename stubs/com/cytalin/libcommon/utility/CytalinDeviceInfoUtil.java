// Stand-in for the face SDK's CytalinDeviceInfoUtil (libcommon): the device description that goes
// into the verification package, as JSON text.
package com.cytalin.libcommon.utility;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class CytalinDeviceInfoUtil {
    public static String getDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("os_version", Build.VERSION.RELEASE);
        device.put("sdk_int", Build.VERSION.SDK_INT);
        return device.toString();
    }
}
