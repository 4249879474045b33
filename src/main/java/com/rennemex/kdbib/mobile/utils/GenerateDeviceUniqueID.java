package com.rennemex.kdbib.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * The ID that tells this phone to the payment host (phoneMAC, field 5): a name-based UUID of the
 * phone's Android ID and build, so it stays the same across installs on one phone.
 */
public class GenerateDeviceUniqueID {

	public String uniqueId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
		// nameUUIDFromBytes hashes the seed with MD5 into a version 3 UUID, 32 hex characters
		// without dashes; the same seed always gives the same ID.
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
	}
}
