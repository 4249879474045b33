/*
 * Static fields serve as one process-wide store for NFC card-reading state, which other classes
 * read and write directly with no accessors.
 */
package com.rennemex.kdbib.mobile.nfc;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GlobelData {

    public static String mData;
    /** 需要发送的指令 **/
    public static String mComing = "00A404000E325041592E5359532E4444463031";
    public static String mMOveinfo = "";
    public static Map<String, String> mTlvaLue = new HashMap<String, String>();
    /**
     * Entries can disappear once a key is no longer strongly referenced elsewhere, and each value
     * can be cleared independently through its WeakReference.
     */
    public static WeakHashMap<String, WeakReference<String>> wky = new WeakHashMap<String, WeakReference<String>>();

    public static String str5F34;
    public static String hhMMss;
    public static String str9f37;
    public static int num = 1;
    public static Intent mintent;
    public static List<String> str9F38 = new ArrayList<String>();
    public static Map<String, String> mMap = new HashMap<String, String>();

}
