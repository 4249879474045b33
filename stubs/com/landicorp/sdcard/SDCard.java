// Stand-in for the reader SDK's external storage helper.
package com.landicorp.sdcard;

import android.os.Environment;

public class SDCard {
	/** Root of the external storage, ending with "/". */
	public String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
