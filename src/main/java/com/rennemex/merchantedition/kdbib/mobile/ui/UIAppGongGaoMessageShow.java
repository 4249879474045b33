/*
 * Shows a list of bulletins, passed in by ID, one at a time in a WebView, with buttons to step
 * forward and back. Each page load sends the login key to the bulletin endpoint as a cookie and as
 * a request header. IDs reached while moving forward are gathered in memory. They are written to
 * shared preferences only when the screen closes, either by the back key or by pressing the
 * close-labelled next button on the last bulletin.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class UIAppGongGaoMessageShow extends Activity implements View.OnClickListener {

	private WebView webView;
	private Button next;
	private Button thelast;
	/**
	 * Bulletin IDs in display order, indexed by page.
	 */
	private List<String> list;
	
	/**
	 * IDs shown in this session, kept free of duplicates and persisted by saveReadMsgList.
	 */
	private List<String> saveList = new ArrayList<String>();
	private int page = 0;

	/**
	 * Set after next is pressed on the last bulletin, so the following press saves and closes.
	 */
	private boolean isEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_gonggao);
		// The intent must carry a non-empty list under this key, because the first entry is read
		// and marked as read right away.
		list = getIntent().getStringArrayListExtra("huancun");
		setviews();
		String str = list.get(page);
		loadwebview(str);
		addReadMsgId(str);
	}

	private void setviews() {
		webView = (WebView) findViewById(R.id.gonggao_webview);
		next = (Button) findViewById(R.id.gonggao_next);
		thelast = (Button) findViewById(R.id.gonggao_thelast);
		next.setOnClickListener(this);
		thelast.setOnClickListener(this);
	}

	private void loadwebview(String str) {
		MeA.i("request bulletinId:"+str);
		CookieSyncManager.createInstance(this);
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		String mathPattern = MeA.LEFU_CUSTOMERAPP+"notice/getbulletininfo";
		String strValue = "LOGINKEY" + "=" + AppContext.getLtLoginKey();
		// The cookie is scoped to the bulletin endpoint URL, and the same key is also sent as a
		// header below.
		manager.setCookie(mathPattern, strValue);
		CookieSyncManager.getInstance().sync();

		Map<String, String> additionalHeaders = new HashMap<String, String>();
		additionalHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.loadUrl(MeA.LEFU_CUSTOMERAPP+"notice/getbulletininfo?bulletinId=" + str + "&customerNo=" + AppContext.getCustomerNo(), additionalHeaders);
		webView.setWebViewClient(new MyWebViewClients());
	}

	private class MyWebViewClients extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Links with no host, or with a host other than the base URL's host, load without the
			// login header. Same-host links get the header so the server still receives the key.
			String host = url == null ? null : Uri.parse(url).getHost();
			if (host == null || !host.equalsIgnoreCase(Uri.parse(MeA.LEFU_CUSTOMERAPP).getHost())) {
				webView.loadUrl(url);
				return true;
			}
			Map<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
			webView.loadUrl(url, additionalHeaders);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			MeTools.showToast(UIAppGongGaoMessageShow.this, getString(R.string.no_net_conn));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gonggao_next:
			next();
			break;
		case R.id.gonggao_thelast:
			thelast();
			break;
		default:
			break;
		}
	}

	private void saveReadMsgList(){
		SharedPreferences msgReadConfig = getSharedPreferences("config-info", MODE_PRIVATE);
		SharedPreferences.Editor msgEditor = msgReadConfig.edit();
		// Each ID is stored as both key and value, so saving the same ID again overwrites one
		// entry.
		for(String str:saveList){
			msgEditor.putString(str,str);
		}
		msgEditor.commit();
	}
	
	private void addReadMsgId(String str){
		if(!saveList.contains(str)){
			saveList.add(str);
		}
	}
	
	private void thelast(){
		// Going back does not re-add the ID, since it was recorded when first reached. Any back
		// move clears the end state, so next stops closing.
		if (page > 0) {
			page -= 1;
			loadwebview(list.get(page));
			if (page < list.size()) {
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		} else {
			// On the first bulletin a toast is shown, and the button label is reset only when
			// there is more than one bulletin.
			MeTools.showToast(this, getString(R.string.gonggao_first_end));
			if (list.size() > 1) {
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		}
	}
	
	private void next(){
		if(isEnd){
			saveReadMsgList();
			finish();
		}else{
			// Example with three IDs: a press on page 1 loads page 2. A press on page 2 shows the
			// toast and relabels the button, and the press after that saves and finishes.
			if (page < list.size() - 1) {
				page += 1;
				String str1 = list.get(page);
				addReadMsgId(str1);
				loadwebview(str1);
			} else {
				MeTools.showToast(UIAppGongGaoMessageShow.this, getString(R.string.gonggao_last_end));
				next.setText(R.string.gonggao_close);
				isEnd = true;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveReadMsgList();
			finish();
		}
		return true;
	}
}
