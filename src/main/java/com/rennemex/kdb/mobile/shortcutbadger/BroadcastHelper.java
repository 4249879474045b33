package com.rennemex.kdb.mobile.shortcutbadger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {

    /**
     * Check if some component can handle the intent
     * @param context Context used to check the implicit intents
     * @param implicitIntent The implicit intent to check the package
     * @return true if there is some component that can handle the implicit intent, false if not
     */
    public static boolean canResolveBroadcast(Context context, Intent implicitIntent) {
        // Returns false both when no receiver matches and when the query yields null.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(implicitIntent, 0);

        return receivers != null && receivers.size() > 0;
    }
}
