/*
 * Shows a product list page in a WebView, using the token that UIPlugMain puts in the "token"
 * extra. initViews turns JavaScript on and caching off, then loads the list URL with the customer
 * number as u and the token as t. The web client sends every navigation through the same WebView,
 * swaps in a bundled error page on load errors, and closes the Activity when the page makes an A09
 * call; the Chrome client shows a waiting dialog during loads.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.plug.TokenBean;

import java.net.URLDecoder;

import org.json.JSONObject;

public class UIPlugProduct extends Activity {
private WebView mWvMain;
	private ProgressDialog waitingDialog;
	private TokenBean token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_plug_webview);
		initViews();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mWvMain = (WebView) findViewById(R.id.wv_main);
		mWvMain.setWebChromeClient(new MyClient());
		WebSettings s = mWvMain.getSettings();
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setJavaScriptEnabled(true);
		mWvMain.setWebViewClient(new MyWebViewClient());

		Intent intent = getIntent();
		// Requires the Activity to be started with a "token" extra, as UIPlugMain does; getToken
		// is called on it without a null check.
		token = (TokenBean) intent.getSerializableExtra("token");
		mWvMain.loadUrl("https://fin.plugportal.example/fp-plug//product/productList"+"?u="+AppContext.getCustomerNo()+"&t="+token.getToken());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	class MyWebViewClient extends WebViewClient {// H5

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// Any load error replaces the page with a bundled error page, whereas UIPlugMain only
			// checks the network before loading.
			mWvMain.loadUrl("file:///android_asset/plug/net_error.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Same payload format as in UIPlugMain; here the only func handled is A09, which
			// closes this screen and returns to UIPlugMain.
			if (url.contains("LocalDevice.invoke")) {
				String[] split = url.split("LocalDevice.invoke");
				String replace = split[1].replace("(", "").replace(")", "");
				try {
					String decode = URLDecoder
							.decode(replace, "UTF-8");
					JSONObject object = new JSONObject(decode);
					String func = object.optString("func");
					if ("A09".equals(func)) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onLoadResource(view, url);
		}

	}

	class MyClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {// 载入进度改变而触发
			// Progress 0 to 100 is scaled to the Activity range 0 to 10000; the dialog lives from
			// the first progress event of a load until 100.
			setProgress(newProgress * 100);
			if (waitingDialog == null) {
				waitingDialog = getWaitingDialog(UIPlugProduct.this);
				waitingDialog.show();
			}
			if (newProgress == 100) {
				if (waitingDialog != null) {
					if (waitingDialog.isShowing()) {
						waitingDialog.cancel();
					}
					waitingDialog = null;
				}
			}
		}
	}


	private ProgressDialog getWaitingDialog(Activity act) {
		if (waitingDialog != null) {
			waitingDialog = null;
		}

		waitingDialog = new ProgressDialog(act);
		waitingDialog.setMessage(act.getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);
		return waitingDialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
