/*
 * Shows a web page in a WebView, picking the address, header layout and back behaviour from the
 * launching Intent's "type", "title" and "isNotification" extras. onCreate stores a LOGINKEY
 * cookie for the bulletin endpoint and then loads one page, adding a LOGINKEY request header on
 * most branches. MyWebViewClient keeps later link clicks inside the WebView and adds that header
 * again only for known hosts. When a bulletin list arrives as "mGongaoData", the header's right
 * text steps through it using the shared position field. Each entry shown is reported read to the
 * server and, on success, marked read in the local database.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.db.DBManager;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 网页
 * 
 */
public class UIWebShow extends Activity implements View.OnClickListener {

	private WebView webView;
	private String title = "";
	private String url = "";
	/**
	 * Read from the Intent in onCreate; when true, leaving the screen opens MeUINavi before
	 * finishing.
	 */
	private boolean isNotification;
	private ProgressBar progressbar;
	/**
	 * Set only in the non-notification bulletin branch, so on every other branch it stays null and
	 * the next button does nothing.
	 */
	private List<MsgCenterListVO> mGongaoData;
	/**
	 * Index into mGongaoData; onCreate parses it from a string extra and each next click
	 * increments it.
	 */
	private int position;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_web_show);

		// createInstance has to run before CookieSyncManager.getInstance() further down.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is bound to the bulletin URL, so the WebView sends it when that page is
		// requested.
		cookieManager.setCookie(MeA.LEFU_CUSTOMERAPP+"notice/getbulletininfo",
				"LOGINKEY=" + AppContext.getLtLoginKey());

		CookieSyncManager.getInstance().sync();

		// Reads the cookie back through getLoginKey to confirm it was stored, and logs only
		// whether it is present.
		MeA.i("LOGINKEY present:" + !TextUtils.isEmpty(getLoginKey(MeA.LEFU_CUSTOMERAPP+"notice/getbulletininfo")));

		webView = (WebView) findViewById(R.id.ui_wv_001);

		((View) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((View) findViewById(R.id.main_head_back)).setOnClickListener(this);

		progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);

		WebSettings webSettings = webView.getSettings();

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webSettings.setDefaultTextEncodingName("UTF-8");

		getIntent();
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");

		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		isNotification = intent.getBooleanExtra("isNotification", false);
		webView.getSettings().setJavaScriptEnabled(true);

		// A second MyWebViewClient instance handles downloads; it shares no state with the
		// instance set as the client.
		webView.setDownloadListener(new MyWebViewClient());

		// 设置setWebViewClient对象
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(UIWebShow.this,
				progressbar));

		// Used by most branches below; the two push-notification branches load their pages without
		// it.
		Map<String, String> header = new HashMap<String, String>();
		header.put("LOGINKEY", AppContext.getLtLoginKey());

		// The type extra is checked first, then the title literal; isNotification splits the same
		// bulletin title into list mode and push mode.
		if ("notice_detail".equals(type)) {
			((TextView) findViewById(R.id.main_head_title))
					.setText(R.string.mg_notice_detail_title);

			webView.loadUrl(MeA.LEFU_CUSTOMERAPP+"notice/getbulletininfo?customerNo="
					+ AppContext.getCustomerNo() + "&bulletinId="
					+ intent.getStringExtra("notice_id"), header);
		} else if ("二维码收款".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			webView.loadUrl(url + "?customerNo=" + AppContext.getCustomerNo()
					+ "&loginKey=" + AppContext.getLtLoginKey(), header);
		} else if (!isNotification && "公告详情".equals(title)) {
			// 右上角点击下一条
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			((TextView) findViewById(R.id.main_head_right_text))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_right_text))
					.setText(getString(R.string.msg_center_next_msg));
			((TextView) findViewById(R.id.main_head_right_text))
					.setOnClickListener(this);
			mGongaoData = (List<MsgCenterListVO>) intent
					.getSerializableExtra("mGongaoData");
			if (mGongaoData != null && mGongaoData.size() > 0) {
				try {
					// The position arrives as a string. A non-numeric or out-of-range value throws
					// and is only logged, so no page is loaded.
					position = Integer.valueOf(intent
							.getStringExtra("position"));
					MsgCenterListVO mGongaocclb = mGongaoData.get(position);
					webView.loadUrl(mGongaocclb.url + "&userNo="
							+ AppContext.getCustomerNo() + "&app=LFT", header);
					// 设置已读未读
					readMCCenter(mGongaocclb);
				} catch (Exception e) {
					MeA.e("gongao next fail" + e);
				}
			}

		} else if (isNotification && "公告详情".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText("公告");
			((TextView) findViewById(R.id.main_head_close))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close))
					.setText(getString(R.string.msg_center_close));
			// With back hidden, only main_head_close can leave the screen, and it returns through
			// MeUINavi.
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_close))
					.setOnClickListener(this);
			((TextView) findViewById(R.id.main_head_right_text))
					.setVisibility(View.INVISIBLE);
			// 推送打开网页
			webView.loadUrl(url + "&userNo=" + AppContext.getCustomerNo()
					+ "&app=LFT");
		} else if (isNotification && "活动通知".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText("活动");
			((TextView) findViewById(R.id.main_head_close))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close))
					.setText(getString(R.string.msg_center_close));
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_close))
					.setOnClickListener(this);
			((TextView) findViewById(R.id.main_head_right_text))
					.setVisibility(View.INVISIBLE);

			// 推送打开网页
			webView.loadUrl(url);
		} else {
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			MeA.i("title------------->" + title);
			// Fallback branch: customerNo is appended straight after the given url.
			webView.loadUrl(url + "customerNo=" + AppContext.getCustomerNo(), header);
		}
	}

	// MyWebViewClient
	private class MyWebViewClient extends WebViewClient implements
			DownloadListener {

		public MyWebViewClient() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MeA.i("onPageStarted----------url+" + url);

			super.onPageStarted(view, url, favicon);
		}

		// 在点击请求的是链接是才会调用，重写此方法返回true表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边。
		// false需找到外部浏览器处理
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MeA.i("shouldOverrideUrlLoading----------url+" + url);
			// Only links on trusted hosts get the LOGINKEY header; any other link loads with no
			// extra headers.
			if (carriesLoginKey(url)) {
				Map<String, String> header = new HashMap<String, String>();
				header.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url, header);
			} else {
				view.loadUrl(url);
			}

			// Returning true after loading the link ourselves keeps every navigation inside this
			// WebView instead of an external browser.
			return true;
		}

		/**
		 * Compares the link's host, ignoring case, with the host of MeA.LEFU_CUSTOMERAPP and with
		 * the host of the page first opened. A null link or one without a host gives false.
		 */
		private boolean carriesLoginKey(String target) {
			String host = target == null ? null : Uri.parse(target).getHost();
			if (host == null) {
				return false;
			}
			if (host.equalsIgnoreCase(Uri.parse(MeA.LEFU_CUSTOMERAPP).getHost())) {
				return true;
			}
			return UIWebShow.this.url != null && host.equalsIgnoreCase(Uri.parse(UIWebShow.this.url).getHost());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error replaces the current page with the local error page.
			webView.loadUrl(AppConfig.INIT_ERROR_INDIDE_PAGE_PATH);
		}

		// 其中参数的说明如下：

		// url：文件的url。
		// userAgent：运行该应用的手机的UserAgent。
		// contentDisposition：RFC 2183中定义的Content-Disposition的头。
		// mimetype：文件的MIME格式/类型。
		// contentLength：文件大小。
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not handled in-app; the file URL is passed to whatever app handles
			// ACTION_VIEW.
			Uri uri = Uri.parse(url);    
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
            startActivity(intent);    

		}
	}

	/**
	 * 获取指定url的cookieLOGINKEY信息
	 * 
	 * @param url
	 * @return
	 */
	public String getLoginKey(String url) {
		// Stays empty when there is no cookie, no LOGINKEY in it, or reading fails.
		String loginKey = "";
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			MeA.i("getLoginKey,cookie found:" + (cookie != null));
			if (cookie != null && cookie.indexOf("LOGINKEY") != -1) {
				// The 9 skips the characters of "LOGINKEY=" and exactly 32 characters are taken
				// after them. For example, for "a=1; LOGINKEY=…" indexOf gives 5, so substring(14,
				// 46) is returned. A shorter value throws, is logged, and "" is returned.
				int startIndex = cookie.indexOf("LOGINKEY") + 9;
				int endIndex = startIndex + 32;
				loginKey = cookie.substring(startIndex, endIndex);
			}
		} catch (Exception e) {
			MeA.e("get loginkey error,", e);
		}

		return loginKey;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_close:
			// From a notification, the navigation activity is started before this one finishes;
			// otherwise the activity just finishes.
			if (isNotification) {
				startActivity(new Intent(UIWebShow.this, MeUINavi.class));
				UIWebShow.this.finish();
			} else {
				UIWebShow.this.finish();
			}
			break;
		case R.id.main_head_back:// 返回键
			// The on-screen back button walks the WebView history first and finishes only when
			// there is none.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				UIWebShow.this.finish();
			}
			break;
		case R.id.main_head_right_text:
			try {
				if (mGongaoData != null && mGongaoData.size() > 0) {
					int length = mGongaoData.size();
					// position is incremented before the bounds check. With 3 entries and position
					// 2 it becomes 3, and 3 < 3 fails, so a toast is shown. position stays 3, so
					// every later click also shows the toast.
					++position;
					if (Integer.valueOf(position) < length) {
						MeA.i("gonggao current position"+position);
						MsgCenterListVO mGongaocclb = mGongaoData.get(position);
						MeA.i("gonggao current position url"+mGongaocclb.url);
						// Unlike onCreate, this load adds no LOGINKEY header.
						webView.loadUrl(mGongaocclb.url + "&userNo="+ AppContext.getCustomerNo() + "&app=LFT");
						//设置已读未读
						readMCCenter(mGongaocclb);
					} else {
						MeTools.showToast(UIWebShow.this,getString(R.string.msg_center_last_msg));
					}
				}
			} catch (Exception e) {
				MeA.e("gonggao next step exception"+e);
			}
			break;
		default:
			break;
		}
	}

	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Both volume keys are consumed here, so they have no effect while this screen is shown.
		 if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			 return true;
		 }
		 if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			 return true;
		 }
		 // The hardware back key ignores WebView history, unlike the header back button, and
		 // leaves the screen right away.
		 if (KeyEvent.KEYCODE_BACK == keyCode) {
			 if (isNotification) {
				 startActivity(new Intent(UIWebShow.this,MeUINavi.class));
				 UIWebShow.this.finish();
			 } else {
				 UIWebShow.this.finish();
			 }
			 return true;
		 } 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports one bulletin as read with an asynchronous GET. It returns early with a toast when
	 * offline, and silently when there is no customer number.
	 */
	private void readMCCenter(final MsgCenterListVO mGongaocclb) {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(UIWebShow.this);
			return;
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			return;
		}
		MeA.i("CustomerNo" + AppContext.getCustomerNo());
		if (TextUtils.isEmpty(mGongaocclb.id + "")) {
			return;
		}
		MeA.i("msgId" + mGongaocclb.id);

		try {
			// Read-report endpoint under the same customer-app base URL as the bulletin page.
			String path = MeA.LEFU_CUSTOMERAPP+ "mc/" + "readMsg";
			OkHttpUtils
					.get()
					.url(path
							+ "?" + "user_no=" + AppContext.getCustomerNo()
							+ "&app=LFT" + "&&msg_id="
							+ mGongaocclb.id + "&loginKey="
							+ AppContext.getLoginKey())
					.build()
					.execute(
							new GenericsCallback<MsgCenterGroupUnreadBean>(
									new JsonGenericsSerializator()) {

								@Override
								public void onError(Call call, Exception e,
										int id) {
									if (!TextUtils.isEmpty(e.toString())) {
										MeA
												.e(
														"msg center read xiaoxi fail:",
														e);
									}
								}

								@Override
								public void onResponse(
										MsgCenterGroupUnreadBean bean, int id) {
									if (bean != null) {
										if (!TextUtils.isEmpty(bean.code)) {
											// Only the code "0000" counts as success; any other
											// code is logged with the server's msg if there is
											// one.
											if (TextUtils.equals(bean.code,
													"0000")) {
												MeA
														.i("msg center read xiaoxi success");
												// The local row is updated to 1 only when the entry
												// was still unread ("0"), so entries already read
												// cause no database write.
												if (TextUtils
														.equals("0",
																"" + mGongaocclb.userRead)) {
													DBManager mgr = new DBManager(
															UIWebShow.this);
													try {
														// 同步数据库已读
														mgr.updateUserRead2GongGao(
																1,
																mGongaocclb.id);
													} catch (Exception e) {
														// A database failure is logged and not passed on, so
														// the page stays shown.
														MeA
																.e("user read gonggao exception"
																		+ e);
													}
												}
											} else {
												if (!TextUtils
														.isEmpty(bean.msg)) {
													MeA
															.e("msg center read xiaoxi fail"
																	+ bean.msg);
												} else {
													MeA
															.e("msg center read xiaoxi fail");
												}
											}
										}
									}
								}
							});
		} catch (Exception e) {
			// Failures while building or sending the request are logged; the page load does not
			// depend on this report.
			MeA.e("msg center read xiaoxi exception"+e);
		}
	}

}
