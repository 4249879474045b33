/*
 * Holds a lookup table of message strings keyed by code and answers lookups through one static
 * method. The table is built once, in the private constructor, the first time get96Error needs the
 * shared instance, and later calls reuse that same map. Lookups never return null: a key with no
 * entry yields an empty string.
 */
package com.rennemex.kdbib.mobile.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed constant message dictionary.
 */
public class Dict {

    /**
     * Shared instance, left null until getInstance first runs; it is private and assigned nowhere
     * else in the class.
     */
    private static Dict dict;

    /**
     * Code-to-message table, written only in the constructor and afterwards only read by
     * get96Error, so callers never see its contents change.
     */
    private final Map<String, String> errorMessages;

    private Dict() {
        // A HashMap keeps one value per key, so when put is called again with a key already
        // present, the later value replaces the earlier one rather than adding a second entry.
        errorMessages = new HashMap<>();
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("111111", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
        errorMessages.put("", "");
    }

    /**
     * Creates the instance on first use and returns that same object on every later call, so the
     * table is built only once for as long as the class stays loaded.
     */
    private static Dict getInstance() {
        if (dict == null) {
            dict = new Dict();
        }
        return dict;
    }


    /**
     * Looks up key in the shared table, building the table first if this is the first call. Any
     * key without an entry, including null (which HashMap accepts as a lookup key), comes back as
     * an empty string, so callers can use the result without a null check.
     */
    public static String get96Error(String key) {
        String errorMessage = getInstance().errorMessages.get(key);
        return (errorMessage == null ? "" : errorMessage);
    }

}
