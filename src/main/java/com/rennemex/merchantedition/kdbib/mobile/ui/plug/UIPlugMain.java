/*
 * Hosts a web page in a WebView and answers calls the page makes through resource URLs that carry
 * a "LocalDevice.invoke" marker. A func of A07 opens UIHQBProfit, while A08 runs gotoLefuFinance,
 * which fetches a user token on a worker thread and passes the outcome to handler on the main
 * thread. On success handler opens UIPlugProduct with the token; the Chrome client shows a waiting
 * dialog while each page loads.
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
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.plug.TokenBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHQBProfit;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIPlugMain extends Activity {

	private static final int CHECK_LEFU_TOKEN_SUCC = 0;
	private static final int CHECK_LEFU_TOKEN_FAIL = 1;
	private WebView mWvMain;
	private ProgressDialog waitingDialog;
	/**
	 * Set when a token request starts and cleared only in handler, so repeated A08 calls cannot
	 * start parallel requests.
	 */
	private boolean isSending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_plug_webview);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mWvMain = (WebView) findViewById(R.id.wv_main);
		WebSettings settings = mWvMain.getSettings();
		settings.setJavaScriptEnabled(true);

		mWvMain.setWebViewClient(new MyWebViewClient());
		mWvMain.setWebChromeClient(new MyClient());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen reloads the page, or shows the
		// bundled error page if the network is down.
		if (MeTools.isNetAvail(UIPlugMain.this.getApplicationContext()))
			mWvMain.loadUrl("https://fin.plugportal.example/fp-plug//user/index");
		else
			mWvMain.loadUrl("file:///android_asset/plug/net_error2.html");
	}

	class MyWebViewClient extends WebViewClient {// H5

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every link in this WebView; returning true marks the navigation as handled
			// here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// For example, a URL ending in LocalDevice.invoke({"func":"A08"}) yields
			// {"func":"A08"} once the text after the marker loses its parentheses and is
			// URL-decoded.
			if (url.contains("LocalDevice.invoke")) {
				String[] split = url.split("LocalDevice.invoke");
				String replace = split[1].replace("(", "").replace(")", "");
				try {
					String decode = URLDecoder
							.decode(replace, "UTF-8");
					JSONObject object = new JSONObject(decode);
					String func = object.optString("func");
					if ("A07".equals(func)) {
						Intent intent = new Intent(UIPlugMain.this,
								UIHQBProfit.class);
						intent.putExtra("from", true);
						startActivity(intent);
					}else if ("A08".equals(func)) {
						gotoLefuFinance();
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
			// Activity progress runs from 0 to 10000, so WebView progress 45 becomes 4500.
			setProgress(newProgress * 100);
			// One dialog per page load: it is created at the first progress event that finds none,
			// and nulled at 100 so the next load makes a new one.
			if (waitingDialog == null) {
				waitingDialog = getWaitingDialog(UIPlugMain.this);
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


	/**
	 * Stores the new dialog in waitingDialog as well as returning it; callers show it themselves.
	 */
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
		// Returns false without calling super, so the back key skips the Activity's default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void gotoLefuFinance() throws Exception {
		if (!MeTools.isNetAvail(UIPlugMain.this)) {
			MeTools.showToast(UIPlugMain.this, getString(R.string.network_not_connected));
			return;
		} else {
			MeTools.showDialog(this);
		}

		// Without a network the method returns before this check, leaving isSending unchanged.
		if(isSending) return;
			isSending=true;
		new Thread() {
			public void run() {
				try {
					// A parsed code of "00" counts as success; any other code or any exception
					// sends the failure message.
					Map<String, String> params=new HashMap<>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("source", "4");
					String resultStr = Caller.doPost1(
							params,
							AppContext.getLtLoginKey(),
							MeA.LEFU_CUSTOMERAPP
									+ "plug/getUserToken");
					TokenBean result = LefuTMsgParser.parseToken(resultStr);
					if(!"00".equals(result.getCode())) {
						UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
					} else {
						UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_SUCC,result);
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,CHECK_LEFU_TOKEN_FAIL);
				}
			}
		}.start();

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The Handler is built on the thread that creates the Activity, so this code may start
			// activities and show toasts; clearing isSending lets a later A08 call request again.
			isSending=false;
			MeTools.closeDialog();
			switch (msg.what) {
			case CHECK_LEFU_TOKEN_SUCC:
				TokenBean result =(TokenBean) msg.obj;
				Intent intent=new Intent(UIPlugMain.this,UIPlugProduct.class);
				intent.putExtra("token", result);
				startActivity(intent);
				break;
			case CHECK_LEFU_TOKEN_FAIL:
				MeTools.closeDialog();
				MeTools.showToast(UIPlugMain.this,"请求定期产品信息错误");
				break;
			default:
				break;
			}
		};
	};
}
