/*
 * Pairs an error code with a Bitmap that stays null until a caller sets it.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import android.graphics.Bitmap;

public class GetSignPicResult{

	/**
	 * 返回码
	 */
	public String errCode;
	public Bitmap bitmap = null;
	
}
