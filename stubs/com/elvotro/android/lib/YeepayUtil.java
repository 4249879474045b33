// Stand-in for the reader SDK's com.elvotro.android.lib.YeepayUtil: the numbers of the next AID and
// public-key parameter packages for the reader, kept in the app's preferences.
package com.elvotro.android.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class YeepayUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("elvotro_reader", Context.MODE_PRIVATE);
    }

    public static int getAidPackageNo(Context context) {
        return prefs(context).getInt("aidPackageNo", 0);
    }

    public static void setAidPackageNo(Context context, int no) {
        prefs(context).edit().putInt("aidPackageNo", no).apply();
    }

    public static int getPubkeyPackageNo(Context context) {
        return prefs(context).getInt("pubkeyPackageNo", 0);
    }

    public static void setPubkeyPackageNo(Context context, int no) {
        prefs(context).edit().putInt("pubkeyPackageNo", no).apply();
    }
}
