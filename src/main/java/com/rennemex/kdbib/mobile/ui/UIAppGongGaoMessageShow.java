/*
 * Pages through the bulletin ids passed in the "huancun" list extra and loads each bulletin from
 * the customer-app server, with the login key sent as both a cookie and a header. page indexes the
 * list, and each id shown is added once to saveList. saveReadMsgList writes those ids into the
 * "config-notice" preferences. At the last bulletin, isEnd turns the next button into a two-step
 * close. Close, the back key and onDestroy all save; close first marks every listed id as read.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公告信息显示 此页面用于展示没有查看的公告信息
 * 
 *
 */
public class UIAppGongGaoMessageShow extends BasicActivity implements OnClickListener {
	private WebView webView;
	private Button next;
	private Button thelast;
	private TextView close;
	private List<String> list;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private List<String> saveList = new ArrayList<String>();// 缓存所有保存id
	private int page = 0;//初始显示第一页信息 当前页面
	/**
	 * Set when next is pressed on the last bulletin; the next press then saves and closes instead
	 * of moving.
	 */
	private boolean isEnd=false;//是否结束

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gonggao);
		list = getIntent().getStringArrayListExtra("huancun");
		setviews();
		// The list must not be empty; the first bulletin is loaded and marked as read at once.
		String bulletinId = list.get(page);
		loadwebview(bulletinId);
		addReadMsgId(bulletinId);
	}

	/**
	 * 加载页面
	 */
	private void setviews() {
		webView = (WebView) this.findViewById(R.id.gonggao_webview);
		next = (Button) this.findViewById(R.id.gonggao_next);
		thelast = (Button) this.findViewById(R.id.gonggao_thelast);
		close = (TextView) this.findViewById(R.id.tv_guanbi);

		next.setOnClickListener(this);
		thelast.setOnClickListener(this);
		close.setOnClickListener(this);
	}

	/**
	 * 加载url
	 * 
	 * @param bulletinId
	 */
	private void loadwebview(String bulletinId) {
		AppConfig2.logInfo("request bulletinId:" + bulletinId);
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is scoped to the bulletin endpoint and synced before loadUrl, which also
		// sends the key as a LOGINKEY header.
		cookieManager.setCookie(AppConfig2.LEFU_CUSTOMERAPP
				+ "notice/getbulletininfo", "LOGINKEY="
				+ AppContext.getLtLoginKey());
		CookieSyncManager.getInstance().sync();
		Map<String, String> extraHeadersMap = new HashMap<String, String>();
		extraHeadersMap.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setVerticalScrollBarEnabled(false); //垂直不显示
		webView.loadUrl(
				AppConfig2.LEFU_CUSTOMERAPP + "notice/getbulletininfo?bulletinId="
						+ bulletinId + "&customerNo=" + AppContext.getCustomerNo(), extraHeadersMap); // 加载图文地址
		webView.setWebViewClient(new MyWebViewClients());
	}

	/**
	 * 自定义部分activty的WEbViewClient
	 * 
	 *
	 */
	private class MyWebViewClients extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isCustomerAppUrl(url)) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("LOGINKEY",
						AppContext.getLtLoginKey());

				view.loadUrl(url, extraHeaders);// 使用当前的WebView，不会使用系统其他浏览器
			} else {
				view.loadUrl(url);// 使用当前的WebView，不会使用系统其他浏览器
			}
			return true;
		}

		private boolean isCustomerAppUrl(String url) {
			if (url == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(AppConfig2.LEFU_CUSTOMERAPP);
			return target.getHost() != null
					&& target.getHost().equalsIgnoreCase(base.getHost())
					&& target.getScheme() != null
					&& target.getScheme().equalsIgnoreCase(base.getScheme())
					&& target.getPort() == base.getPort();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Tools.showNotify(UIAppGongGaoMessageShow.this, 
					getString(R.string.no_net_conn));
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
		case R.id.tv_guanbi:
			close();
			break;
		}
	}

	/**
	 * 存储 已查看的公告信息
	 */
	private void saveReadMsgList() {
		sp = getSharedPreferences("config-notice", MODE_PRIVATE);
		editor = sp.edit();
		for (String string : saveList) {
			// The id is both key and value, so saving the same ids again overwrites entries and
			// adds none.
			editor.putString(string, string);
		}
		editor.commit();
	}

	/**
	 * 缓存公告id
	 * 
	 * @param str
	 */
	private void addReadMsgId(String str) {
		if (saveList.contains(str)) {
			return;
		} else {
			saveList.add(str);
		}
	}

	/**
	 * 上一页
	 */
	private void thelast() {
		// Going back does not add to saveList, because each earlier page was added when first
		// reached. At the first page only a notice is shown, and with more than one bulletin a
		// pending close state is undone.
		if (page > 0) {
			page--;
			isEnd=false;
			String id = list.get(page);
			loadwebview(id);
			if (page < list.size()) {
				next.setText(R.string.gonggao_next);
			}
		} else {
			Tools.showNotify(this, getString(R.string.gonggao_first_end));
			if (list.size()>1) {
				next.setText(R.string.gonggao_next);
				isEnd=false;
			}
		}
	}

	/**
	 * 下一页
	 */
	private void next() {
		// With three ids, two presses move page 0→1→2 and mark ids 1 and 2; a third shows the
		// last-page notice and relabels the button; a fourth saves and finishes.
		if (isEnd) {
			saveReadMsgList();
			finish();
		} else if (page < list.size() - 1) {
			page++;
			String id = list.get(page);
			addReadMsgId(id);
			loadwebview(id);
		} else {
			Tools.showNotify(this, getString(R.string.gonggao_last_end));
			next.setText(R.string.gonggao_close);
			isEnd=true;
		}
	}

	/**
	 * 关闭
	 */
	private void close() {
		// Closing counts every bulletin as read, including ones never opened.
		for (int i = 0; i < list.size(); i++) {
			addReadMsgId(list.get(i));
		}
		saveReadMsgList();
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveReadMsgList();
			this.finish();
			return true;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveReadMsgList();
	}
	
}
