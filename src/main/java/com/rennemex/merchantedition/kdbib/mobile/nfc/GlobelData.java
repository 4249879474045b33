package com.rennemex.merchantedition.kdbib.mobile.nfc;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide mutable state shared by the NFC classes; every field is static, so values persist
 * across activities until overwritten.
 */
public class GlobelData {
    public static int num = 1;
    public static Map<String,String> mTlvaLue = new HashMap<>();
    public static WeakHashMap<String, WeakReference<String>> wky = new WeakHashMap<String, WeakReference<String>>();
    public static List<String> str9F38 = new ArrayList<>();
    public static String mData;
    public static Intent mintent;
    public static Map<String, String> mMap = new HashMap<String, String>();
    /**
     * handleIntent resets this to the same value before each intent, so a value changed during one
     * card read does not carry into the next.
     */
    public static String mComing="00A404000E325041592E5359532E4444463031";
    public static String mMOveinfo="";

    public static String str5F34;
    public static String str9f37;

    public static String hhMMss;
}
