package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Sets up a WebView that shows the service's own pages (scripts and their local storage on).
 */
public class WebJSInterface {

	private final Activity mActivity;

	public WebJSInterface(Activity activity) {
		mActivity = activity;
	}

	public void initParams(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Offline, cached pages are shown even when stale; online, the normal cache rules apply.
		settings.setCacheMode(Tools.isNetAvail(mActivity) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
}
