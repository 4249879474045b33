/*
 * Shows the finish page of an order in a WebView once payment is done. On creation it resets the
 * shared device type to NULL, configures the WebView like the ordering screen and loads the finish
 * page for the customer number and AppContext.extOrderNo, which the ordering step stored. The
 * hardware back key is consumed, so it never closes this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.HashMap;
import java.util.Map;

public class UILsySuccess extends Activity {

	private WebView webView;
	private String url = "";

	private Handler mHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.me_lsy_success);
		webView = (WebView) findViewById(R.id.lsy_success_webview);
		// The shared current device type is reset once the order is finished, so later readers of
		// it see no device selected.
		AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);

		WebSettings webSet = webView.getSettings();
		webSet.setDefaultTextEncodingName("UTF-8");

		webSet.setJavaScriptEnabled(true);
		webSet.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		webSet.setAppCacheEnabled(true);
		webSet.setAppCacheMaxSize(1024 * 1024);
		webSet.setSavePassword(false);
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this, mHandler));
		webView.setWebViewClient(new MyWebViewClient());

		Map<String,String> map = new HashMap<String, String>();
		map.put("LOGINKEY", AppContext.getLtLoginKey());
		// The LOGINKEY header is sent with this first request; later app-host links add it again
		// through shouldOverrideUrlLoading. A null extOrderNo appears in the query string as the
		// text null.
		webView.loadUrl(MeA.LEFU_CUSTOMERAPP + "lsyOrder/buyLSYFinish?customerNo=" + AppContext.getCustomerNo() + "&orderNo="
				+ AppContext.extOrderNo,map);

		MeA.i("成功跳转------------》" + MeA.LEFU_CUSTOMERAPP + "lsyOrder/buyLSYFinish?customerNo=" + AppContext.getCustomerNo()
				+ "&orderNo=" + AppContext.extOrderNo);

	}

	/**
	 * Unlike the ordering screen, only the app base URL's host counts here; a null target or one
	 * with no host returns false, so no login key is sent.
	 */
	private boolean isAppPage(String target) {
		String host = target == null ? null : Uri.parse(target).getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(MeA.LEFU_CUSTOMERAPP).getHost());
	}

	// 当前状态下不支持返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		/**
		 * Loads every link inside this WebView and returns true so the system never opens a
		 * browser; the login key header is attached only for app-host links.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppPage(url)) {
				Map<String,String> map = new HashMap<String, String>();
				map.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url,map);
			} else {
				view.loadUrl(url);
			}

			return true;

		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error swaps in the local error page and shows a no-connection toast,
			// whatever the failing URL was.
			webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
			MeTools.showToast(UILsySuccess.this, getString(R.string.no_net_conn));

		}

		// 打开下载链接
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

			// Hands the download URL to an app that handles ACTION_VIEW; if none exists,
			// startActivity throws ActivityNotFoundException.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {

			default:
				break;
			}
		}
	}
}
