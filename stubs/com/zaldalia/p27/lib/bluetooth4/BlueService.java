// Stand-in for the reader SDK's Bluetooth service: holds the application context that
// BlueManager.creatBlueManager was given.
package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

public class BlueService {
	public static Context mContext;
}
