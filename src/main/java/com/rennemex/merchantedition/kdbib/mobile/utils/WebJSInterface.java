package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The merchant edition's home page: the KDBib tree's set-up of the WebView, and the page's calls
 * (window.WebJSInterface.execLocalMethod / openWithBrowser) handed to the screen's DoBusiness on
 * the main thread.
 */
public class WebJSInterface extends com.rennemex.kdbib.mobile.utils.WebJSInterface {

	public interface DoBusiness {
		void execLocalMethod(String bizCode, String data);

		void openWithBrowser(String title, String params);
	}

	private final Activity mActivity;
	private DoBusiness mDoBusiness;

	public WebJSInterface(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public void initParams(WebView webView) {
		super.initParams(webView);
		// The page reaches this object as window.WebJSInterface; only the methods marked
		// @JavascriptInterface are visible to it.
		webView.addJavascriptInterface(this, "WebJSInterface");
	}

	public void setDoBusiness(DoBusiness doBusiness) {
		mDoBusiness = doBusiness;
	}

	@JavascriptInterface
	public void execLocalMethod(final String bizCode, final String data) {
		// The page's calls arrive on a WebView background thread, so they are handed to the main
		// thread where DoBusiness may touch views. Set the DoBusiness before the page can call.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDoBusiness.execLocalMethod(bizCode, data);
			}
		});
	}

	@JavascriptInterface
	public void openWithBrowser(final String title, final String params) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDoBusiness.openWithBrowser(title, params);
			}
		});
	}
}
