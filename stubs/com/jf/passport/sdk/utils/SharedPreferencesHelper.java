// Stand-in for the OCR SDK's SharedPreferencesHelper: reads the SDK's settings from shared
// preferences.
package com.jf.passport.sdk.utils;

import android.content.Context;

public class SharedPreferencesHelper {
    private static final String NAME = "jf_ocr_settings";

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
