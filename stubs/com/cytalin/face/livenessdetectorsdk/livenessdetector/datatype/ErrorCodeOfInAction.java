// Stand-in for the liveness SDK's ErrorCodeOfInAction: the per-frame hint codes and the names of
// the string resources that show them.
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

public class ErrorCodeOfInAction {
    public static final int OK = 0;
    public static final int NO_FACE = 1;
    public static final int TOO_DARK = 2;
    public static final int TOO_BRIGHT = 3;

    private static final String[] NAMES = {
            "cytalin_hint_ok", "cytalin_hint_no_face", "cytalin_hint_too_dark", "cytalin_hint_too_bright"};

    public static String getStringResourceName(int code) {
        return code >= 0 && code < NAMES.length ? NAMES[code] : NAMES[NO_FACE];
    }
}
