package com.rennemex.kdbib;

import java.io.File;

/**
 * The app's Application as Robolectric hosts it: a device gives every app a native-library folder,
 * Robolectric gives none, and Fresco's start (AppContext.onCreate) needs one.
 */
public class HostedAppContext extends AppContext {
	@Override
	public void onCreate() {
		// This must run before super.onCreate(), which starts Fresco and needs the folder.
		getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
		super.onCreate();
	}
}
