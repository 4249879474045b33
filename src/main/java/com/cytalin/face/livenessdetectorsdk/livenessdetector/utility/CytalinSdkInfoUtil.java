package com.cytalin.face.livenessdetectorsdk.livenessdetector.utility;

import com.cytalin.libcommon.utility.LogUtil;

import org.json.JSONObject;

/**
 * <p>CytalinSdkInfoUtil class.</p>
 * <p/>
 */
public class CytalinSdkInfoUtil {

    /**
     * Tag names a different class than this one, so log lines from here appear under that name.
     */
    private static String TAG = "CytalinDeviceInfoUtil";

    /**
     * <p>getAppInfo.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String getAppInfo() {

        JSONObject appInfoJson = new JSONObject();

        // Any failure while filling the object is only logged; the caller then gets whatever keys
        // were added before it, at worst "{}".
        try {

            appInfoJson.put("identifier", getAppIdentifier());

            appInfoJson.put("version_name", getSdkVersionName());
            appInfoJson.put("version_code", getSdkVersionCode());

        } catch (Exception e) {

            LogUtil.e(TAG, e.getLocalizedMessage());
        }

        return appInfoJson.toString();
    }

    /**
     * <p>getAppIdentifier.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String getAppIdentifier() {

        // Fixed string, the same for every host app, not the running package's name.
        return "com.cytalin.face.livenessdetectorsdk";
    }

    /**
     * <p>getSdkVersionName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String getSdkVersionName() {

        return "1.6.e";
    }

    /**
     * <p>getSdkVersionCode.</p>
     *
     * @return a int.
     */
    public static int getSdkVersionCode() {

        return 1;
    }
}
