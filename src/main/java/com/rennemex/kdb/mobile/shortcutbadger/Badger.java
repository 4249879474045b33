package com.rennemex.kdb.mobile.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Interface to be implemented by any component that provides application badges
 */
public interface Badger {

    /**
     * Tries to update the application badge counter
     *
     * @param context
     * @param componentName
     * @param badgeCount
     * @throws ShortcutBadgeException
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    /**
     * Get the list of launchers that this Badger supports
     *
     * @return the list of supported launchers
     */
    List<String> getSupportLaunchers();
}
