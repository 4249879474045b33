/*
 * Shows a message's web page inside a WebView and reports that message as read once a page
 * finishes loading. onCreate reads the "url" and "id" extras, sets up the WebView through
 * initWebView, then loads the URL with the customer number and an app tag appended.
 * MyWebViewClient keeps navigation inside the view and swaps in a local error page when a load
 * fails. On each finished page it copies the title into the header and calls readMessage, which
 * sends the read request and leaves the reply to readMessageObserver.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 展示h5页面
 */
public class UIMessageWebShow extends Activity implements
		View.OnClickListener {

	private WebView webView;
	private TextView mTitle;
	/**
	 * Both come from the starting Intent; id is the message identifier sent with the read request
	 * after each finished page load.
	 */
	private String url, id;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);

		mTitle = (TextView) this.findViewById(R.id.main_head_title);
		webView = (WebView) this.findViewById(R.id.ui_wv_001);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		id = intent.getStringExtra("id");

		initWebView();


		// The appended parameters start with '&', so the passed url is expected to already carry a
		// query string.
		webView.loadUrl(url + "&userNo="+ AppContext.getCustomerNo()+"&app=LFT");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	private class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			A.i("onPageStarted----------url+" + url);
			A.i("view.getTitle()----------+"
					+ view.getTitle());
			if (view.getTitle()!=null){
				mTitle.setText(view.getTitle());
			}
			// Runs on every finished page, including pages reached by navigating inside the view,
			// so the read request can be sent more than once for one message.
			readMessage(id);		//标记消息为已读
		}

		@Override
		//可以更改url，不跳到系统浏览器
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the target here and returning true keeps every link inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the failed page with the app's local error page.
			webView.loadUrl(AppConfig.INIT_ERROR_INDIDE_PAGE_PATH);
		}

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {}
    }

	private void initWebView() {
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.wv_main_progressbar);

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);			//支持与js交互
		// Downloads go to a separate instance whose onDownloadStart does nothing, so download
		// links produce no action.
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebViewClient(new MyWebViewClient());			//监听WebView跳转事件
		webView.setWebChromeClient(new MyWebChromeClient(UIMessageWebShow.this, mProgressBar));

	}

	//web读取完毕后，标记消息为已读
	private SimpleObserver<MsgCenterGroupUnreadBean> readMessageObserver = new SimpleObserver<MsgCenterGroupUnreadBean>() {
		@Override
		public void onParse(MsgCenterGroupUnreadBean bean) {
			// A null reply or one without a code is ignored; "0000" counts as success, and any
			// other code is only logged with its message.
			if (bean == null || TextUtils.isEmpty(bean.code)) {
				return;
			}
			if (TextUtils.equals(bean.code, "0000")) {
				A.i("读取消息成功");
			} else {
				A.i("读取消息成功"+bean.msg);
			}
		}
		@Override
		public void onError(Throwable e) {
			A.e("读取消息成功:", e);
		}
	};

	private void readMessage(String msgId) {
		// Without a network the user gets a toast and no request is made; an exception thrown
		// while starting the request is logged, not rethrown.
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}

		try {
			MessageModel.getInstance().readMCCenter(msgId, readMessageObserver);
		} catch (Exception e) {
			A.e("msg center read xiaoxi exception" + e);
		}
	}
}
