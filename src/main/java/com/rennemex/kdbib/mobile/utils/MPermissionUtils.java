/*
 * Splits a permission request across the Android callback. requestPermissionsResult collects the
 * permissions not yet granted; if none are missing, it calls onPermissionGranted at once.
 * Otherwise it stores the request code and listener in static fields and asks the system. The
 * activity must pass its onRequestPermissionsResult arguments to the second method, which answers
 * a matching pending request once.
 */
package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for those not yet granted and tells the listener the outcome once the
 * activity hands the answer back through onRequestPermissionsResult.
 */
public class MPermissionUtils {

	private static int mRequestCode = -1;
	private static OnPermissionListener mOnPermissionListener;

	public interface OnPermissionListener {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			OnPermissionListener listener) {
		List<String> missing = new ArrayList<String>();
		// Below Android M nothing is counted as missing, so the listener is told "granted"
		// straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		if (missing.isEmpty()) {
			listener.onPermissionGranted();
			return;
		}
		mRequestCode = requestCode;
		mOnPermissionListener = listener;
		// Only one request can be pending; a newer call replaces the stored listener and code.
		activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mRequestCode != requestCode || mOnPermissionListener == null) {
			return;
		}
		OnPermissionListener listener = mOnPermissionListener;
		// The fields are cleared before the callback runs, so a repeated or stale result is
		// ignored.
		mOnPermissionListener = null;
		mRequestCode = -1;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				listener.onPermissionDenied();
				return;
			}
		}
		// An empty grantResults array counts as denied.
		if (grantResults.length > 0) {
			listener.onPermissionGranted();
		} else {
			listener.onPermissionDenied();
		}
	}
}
