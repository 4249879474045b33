package com.rennemex.merchantedition.kdb.mobile.shortcutbadger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {
    /**
     * Check whether the given intent can be resolved
     * @param context The calling context.
     * @param intent The intent to check.
     * @return Whether the intent can be resolved.
     */
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 asks for every matching receiver; a null or empty list means nothing would
        // receive this broadcast, so false is returned.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }
}
