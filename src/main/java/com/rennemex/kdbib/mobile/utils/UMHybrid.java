package com.rennemex.kdbib.mobile.utils;

import android.content.Context;
import android.webkit.WebView;

import com.rennemex.kdbib.A;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts what a web page reports for the analytics: the page loads a URL
 * "umeng:{"functionName":..., "arguments":[...]}" (URL-decoded by the caller), which this turns
 * into the analytics call of that name (onEvent with an event id and an optional label,
 * onPageStart, onPageEnd).
 */
public class UMHybrid {

	private static UMHybrid instance;
	private final Context mContext;

	private UMHybrid(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized UMHybrid getInstance(Context context) {
		if (instance == null) {
			instance = new UMHybrid(context);
		}
		return instance;
	}

	public void execute(String url, WebView webView) throws Exception {
		// The part after "umeng:" must be a JSON object with functionName; a malformed body or a
		// missing name throws JSONException to the caller.
		JSONObject call = new JSONObject(url.substring("umeng:".length()));
		String function = call.getString("functionName");
		JSONArray args = call.optJSONArray("arguments");
		// Missing or empty arguments give "" as the event id or page name instead of throwing.
		String first = args == null || args.length() < 1 ? "" : args.getString(0);
		if ("onEvent".equals(function)) {
			// A second argument becomes the event label; arguments after the second are ignored.
			if (args != null && args.length() > 1) {
				MobclickAgent.onEvent(mContext, first, args.getString(1));
			} else {
				MobclickAgent.onEvent(mContext, first);
			}
		} else if ("onPageStart".equals(function)) {
			MobclickAgent.onPageStart(first);
		} else if ("onPageEnd".equals(function)) {
			MobclickAgent.onPageEnd(first);
		} else {
			A.i("UMHybrid: no such function " + function);
		}
	}
}
