/*
 * Shows a page from the customer-app server in a WebView and sends the login key as a LOGINKEY
 * header; a checkbox and a next button lead to UIKCphone once the box is ticked. When the intent
 * extra flag is xy_show, the screen is read-only and those controls are hidden. MyWebViewClient
 * keeps the header on later same-site navigation, hands downloads to another app and shows a toast
 * when a load fails.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.HashMap;
import java.util.Map;

public class UIKcXy extends Activity implements View.OnClickListener {

	private WebView webView ;
	private CheckBox box ;
	/**
	 * Holds the intent extra flag. Any value other than xy_show, including null, keeps the
	 * checkbox and the next button.
	 */
	private String flag ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_xy);
		flag = getIntent().getStringExtra("flag");
		// createInstance must run before CookieSyncManager.getInstance on the next lines, which
		// throws otherwise. Cookies are accepted so the server session survives across page loads.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		initViews();
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
		box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
		findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
		((Button)findViewById(R.id.kjsk_open_ok)).setText("下一步");
		// In read-only mode the button is gone, so onClick never sees kjsk_open_ok and the
		// checkbox plays no part.
		if ("xy_show".equals(flag)) {
			box.setVisibility(View.GONE);
			((Button)findViewById(R.id.kjsk_open_ok)).setVisibility(View.GONE);
			findViewById(R.id.kcsk_open_text).setVisibility(View.GONE);
		}
	
		
		webView.getSettings().setDefaultTextEncodingName("UTF-8") ;
		getIntent().getStringExtra("type");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setDownloadListener(new MyWebViewClient());
		 	webView.setWebViewClient(new MyWebViewClient());
	        Map<String, String> headers = new HashMap<String, String>();
		 	headers.put("LOGINKEY", AppContext.getLtLoginKey());
		 	webView.loadUrl(MeA.LEFU_CUSTOMERAPP+"assets/zengzhi_recharge.html",headers);
	}
	
    private class MyWebViewClient extends WebViewClient implements DownloadListener {
    	

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
    		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!isCustomerAppUrl(url)) {
				view.loadUrl(url);
				return true;
			}
			Map<String, String> headers = new HashMap<String, String>();
		 	String key = AppContext.getLtLoginKey();
		 	headers.put("LOGINKEY", key);
            view.loadUrl(url,headers);
			return true;
        }

		/**
		 * Same site means host and scheme equal ignoring case, and ports equal. Uri.getPort gives
		 * -1 when no port is written, so a base without a port and a target that spells out :443
		 * count as different sites, and that target loses the header.
		 */
		private boolean isCustomerAppUrl(String url) {
			if (url == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(MeA.LEFU_CUSTOMERAPP);
			String baseHost = base.getHost();
			String baseScheme = base.getScheme();
			return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
					&& baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
					&& base.getPort() == target.getPort();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            // Any load error, including one from a sub-resource, shows only the no-connection
            // toast.
            MeTools.showToast(UIKcXy.this, getString(R.string.no_net_conn));
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
		        // The download URL is passed to whichever app handles ACTION_VIEW; this screen
		        // saves nothing itself.
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);
		}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_open_ok:
			// Moving on requires the ticked box. finish removes this screen, so Back from
			// UIKCphone skips it.
			if (box.isChecked()) {
				Intent intent = new Intent(UIKcXy.this,UIKCphone.class);
				startActivity(intent);
				finish();
			}else{
				MeTools.showToast(UIKcXy.this, getString(R.string.kjsk_select_box));
			}
			break;
		}
	}
	
}
