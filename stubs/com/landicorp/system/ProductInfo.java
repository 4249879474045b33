// Stand-in for the reader SDK's phone model lookup.
package com.landicorp.system;

import android.os.Build;

public class ProductInfo {
	public static String getModel() {
		return Build.MODEL;
	}
}
