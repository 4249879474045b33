/*
 * Opens a page under A.LEFU_CUSTOMERAPP whose path comes from the "url" extra, with the login key
 * and customer number in the query and a LOGINKEY header. The same path is also saved in
 * AppContext.yunpiao_url. Links back to that base host get the header again. A scan result
 * returned through onActivityResult is escaped and passed to the page's getDataQR function with
 * status "00" or "01". The back key walks web history before leaving.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;

import java.util.HashMap;
import java.util.Map;

public class UIYunPiao extends BasicActivity {

	private WebView webView;
	private String url;
	private ProgressBar progressbar;
	private boolean tohome;

    /**
     * onActivityResult acts only on results that carry this request code.
     */
    private static  int REQUEST_SCAN_CODE = 0x52;//APP的扫码默认值82
	
	/**
	 * Passed to MyWebChromeClient; its only case, 1, does nothing.
	 */
	Handler mHandler = new Handler()
	{  
	    @Override
	    public void handleMessage(Message msg)
	    {
	         switch (msg.what)
	         {
	         	case 1:
		             	break;
	            
	            }
	       
	    }
	         
	};
	/**
	 * Text of the last scan result; it stays "" until a scan comes back.
	 */
	private String urlYun = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actions_yunpiao);
		initState();
	}

	private void initState() {
		A.e("--------------------onCreate");
		
		

		CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set on the base address itself and, unlike UIWebShow, no sync call
        // follows.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY" + "=" + AppContext.getLtLoginKey());

		webView = (WebView) findViewById(R.id.ui_wv_yunpiao);

		progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);

		WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// App cache is on with a limit of 1024*1024 = 1,048,576 bytes, and LOAD_DEFAULT lets
		// cached pages be used.
		webSettings.setAppCacheEnabled(true);
		long cacheSize = 1024*1024;
		webSettings.setAppCacheMaxSize(cacheSize);
		webSettings.setSavePassword(false);
		
		webView.setDownloadListener(new MyWebViewClient());
		
		webView.setWebChromeClient(new MyWebChromeClient(UIYunPiao.this,
				progressbar, mHandler));
		webView.setWebViewClient(new MyWebViewClient());

		Intent getIntent = getIntent();
		url = getIntent.getStringExtra("url");
		tohome = getIntent.getBooleanExtra("tohome", false);
        // The path is saved in the shared AppContext field before the load, and the load URL below
        // is built from that field.
        AppContext.yunpiao_url = url;
        Map<String, String> header = new HashMap<String, String>();
        header.put("LOGINKEY", AppContext.getLtLoginKey());
        A.e("AppContext.yunpiao_url----------"+ AppContext.yunpiao_url);
		// Example: url "a/b" loads base + "a/b?loginKey=<key>&customer=<no>". The query uses
		// getLoginKey, while the header uses getLtLoginKey.
		webView.loadUrl(A.LEFU_CUSTOMERAPP +  AppContext.yunpiao_url + "?loginKey="+ AppContext.getLoginKey() + "&customer="+AppContext.getCustomerNo(), header);
	}

	private class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only links to the base host get the LOGINKEY header; every link is loaded in this
			// WebView, and returning true stops a second load.
			String host = url == null ? null : Uri.parse(url).getHost();
			if (host != null && host.equalsIgnoreCase(Uri.parse(A.LEFU_CUSTOMERAPP).getHost())) {
				Map<String, String> header = new HashMap<String, String>();
				header.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url, header);
			} else {
				view.loadUrl(url);
			}
			 A.i("url------------>"+url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any reported error loads INIT_ERROR_PAGE_PATH, a different page from the one
			// UIWebShow uses.
			webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
	    
	    // Both a RESULT_OK result and the matching request code are needed; data is read without a
	    // null check.
	    if (resultCode == RESULT_OK && requestCode == REQUEST_SCAN_CODE) {      
	    	urlYun = data.getExtras().getString("result");      
	    	       
	    	A.i("云票扫描地址----" + urlYun);
	    	String status = urlYun;
	    	// escape the scanned text before placing it inside a JavaScript string literal
	    	String safeUrl = urlYun == null ? null : urlYun.replace("\\", "\\\\").replace("'", "\\'")
	    			.replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
	    	// Non-empty text sends status "00"; empty text sends "01", and a null result is joined
	    	// as the literal text "null".
	    	if(!TextUtils.isEmpty(status)){
	        	webView.loadUrl("javascript:getDataQR(" + "'"+ "00" + "','"+safeUrl+"')");
	    	}else{
	    		webView.loadUrl("javascript:getDataQR(" + "'"+ "01" + "','"+safeUrl+"')");
	    	}
	    
	    }        
	
	} 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through web history; only with no history left does the default
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
