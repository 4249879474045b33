/*
 * Contract for badge writers: executeBadge sets a count for a component or throws
 * ShortcutBadgeException; getSupportLaunchers lists supported launchers.
 */
package com.rennemex.merchantedition.kdb.mobile.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface  Badger {
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
