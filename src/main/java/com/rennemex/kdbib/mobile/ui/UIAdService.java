/*
 * Shows a web page whose URL arrives in the "webcm" intent extra, with a header back button that
 * closes the screen. The header title follows the page's own title, links load inside the same
 * WebView, and download links are handed to whatever app handles an ACTION_VIEW intent for that
 * URL.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 优惠详情展示，使用webview，展示网页
 * 参数"webcm"需在调用此页面时put
 */
public class UIAdService extends BasicActivity implements OnClickListener,
		DownloadListener {

	/**
	 * Kept as a field so the chrome client can update it when the page reports its title.
	 */
	private android.widget.TextView mMainHeadTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adservice_webview);
		WebView wv_adservice = (WebView) super
				.findViewById(R.id.web_view);
		android.widget.ImageView mMainHeadBack = (android.widget.ImageView) super.findViewById(R.id.main_head_back);
		mMainHeadTitle = (android.widget.TextView) super.findViewById(R.id.main_head_title);
		//返回按钮
		mMainHeadBack.setVisibility(View.VISIBLE);
		mMainHeadBack.setOnClickListener(this);

		// 获取intent中webcm参数
		String webcm = this.getIntent().getStringExtra("webcm");

		wv_adservice.setDownloadListener(this);
		WebSettings webSettings = wv_adservice.getSettings();
		// JavaScript, a wide viewport and overview mode fit the page's layout width to the screen;
		// network images are explicitly allowed.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBlockNetworkImage(false);
		wv_adservice.loadUrl(webcm);
		wv_adservice.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public void onReceivedTitle(android.webkit.WebView view, String title) {
				super.onReceivedTitle(view, title);
				mMainHeadTitle.setText(title);
			}
		});

		wv_adservice.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
					String url) {
				AppConfig2.logInfo("WebView--GG--" + url);
				// Returning false lets the WebView load the link itself instead of passing it to
				// another app.
				return false;
			}

			@Override
			public void onReceivedSslError(android.webkit.WebView view,
					android.webkit.SslErrorHandler handler,
					android.net.http.SslError error) {
				// 证书错误时取消加载
				super.onReceivedSslError(view, handler, error);
			};
		});

	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// The WebView does not handle downloads; the URL goes to an external viewer through
		// ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
