package com.rennemex.kdb.mobile.shortcutbadger;

/**
 * Class to throw exceptions of required things
 */
public class ShortcutBadgeException extends Exception {

    /**
     * Only a message is kept; no cause is chained.
     */
    public ShortcutBadgeException(String message) {
        super(message);
    }

}
