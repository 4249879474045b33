/*
 * Keeps one process-wide Android Context, set by setContext, and looks up string resources by name
 * through it.
 */
package com.landicorp.mpos.reader.model;

import android.content.Context;

public class MPosContext {

	private static Context mContext;
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	public static String getString(String name) {
		if(mContext == null){
			return null;
		}
		int resId = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
		// getIdentifier returns 0 when no string resource has that name.
		if(resId == 0)
			return null;
		return mContext.getString(resId);
	}
}
