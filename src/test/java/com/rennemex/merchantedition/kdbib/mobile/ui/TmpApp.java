package com.rennemex.merchantedition.kdbib.mobile.ui;
public class TmpApp extends com.rennemex.kdbib.AppContext {
    @Override public void onCreate() { getApplicationInfo().nativeLibraryDir = "/tmp"; super.onCreate(); }
}
