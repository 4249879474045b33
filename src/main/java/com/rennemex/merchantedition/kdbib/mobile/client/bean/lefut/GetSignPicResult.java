/*
 * Pairs an Android Bitmap, null by default, with an error code String.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import android.graphics.Bitmap;

public class GetSignPicResult {
	public  Bitmap bitmap =null;
	public String errCode;
	
}
