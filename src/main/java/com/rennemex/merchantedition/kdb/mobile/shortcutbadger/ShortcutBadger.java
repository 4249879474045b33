package com.rennemex.merchantedition.kdb.mobile.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Sets the number on the app's launcher icon: the push receiver raises it when a message arrives,
 * the start and home screens clear it. The launcher is told through the badge-count broadcast;
 * when nothing receives that broadcast the badge is left as it is.
 */
public final class ShortcutBadger {
    private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final Badger BROADCAST_BADGER = new Badger() {
        @Override
        public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
            Intent intent = new Intent(INTENT_ACTION);
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            // sendBroadcast with no receiver does nothing and reports nothing; this check turns
            // that case into false from applyCount.
            if (!BroadcastHelper.canResolveBroadcast(context, intent)) {
                throw new ShortcutBadgeException("unable to resolve intent: " + intent);
            }
            context.sendBroadcast(intent);
        }

        @Override
        public List<String> getSupportLaunchers() {
            // No launcher list: the same broadcast is sent whatever launcher is in use.
            return Collections.emptyList();
        }
    };

    private ShortcutBadger() {
    }

    /**
     * True when a receiver for the broadcast exists and it was sent. badgeCount goes out
     * unchecked.
     */
    public static boolean applyCount(Context context, int badgeCount) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is no icon to badge.
        if (launch == null || launch.getComponent() == null) {
            return false;
        }
        try {
            BROADCAST_BADGER.executeBadge(context, launch.getComponent(), badgeCount);
            return true;
        } catch (ShortcutBadgeException e) {
            return false;
        }
    }

    public static boolean removeCount(Context context) {
        // A count of 0 clears the badge.
        return applyCount(context, 0);
    }
}
