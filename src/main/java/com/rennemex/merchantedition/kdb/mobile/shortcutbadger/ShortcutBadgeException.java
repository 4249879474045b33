/*
 * Checked exception carrying only a message, declared by Badger.executeBadge.
 */
package com.rennemex.merchantedition.kdb.mobile.shortcutbadger;

public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
