/*
 * Shows one of two fixed web pages, chosen by the "type" string extra. "findpwd" and "changepwd"
 * each set a title and load their page. Any other value, or none, leaves the WebView empty and the
 * title unset. JavaScript is on, and MyWebViewClient keeps link navigation inside this view.
 */
package com.rennemex.kdbib.mobile.ui.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

public class CommonWebShow extends BasicActivity implements View.OnClickListener{
	private WebView findPwdWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_layout);
		findPwdWebView = (WebView)findViewById(R.id.find_pwd_wv);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		WebSettings findPwdSettings = findPwdWebView.getSettings();
		findPwdSettings.setDefaultTextEncodingName("UTF-8"); 
		findPwdSettings.setJavaScriptEnabled(true);
		String type = getIntent().getStringExtra("type");
		 
		// Set before loadUrl, so the first load and every link after it go through this client.
		findPwdWebView.setWebViewClient(new MyWebViewClient());
		if("findpwd".equals(type)){
			((TextView)findViewById(R.id.main_head_title)).setText(R.string.find_pwd_s);
			findPwdWebView.loadUrl("https://wx.merchant.example/wxweb/customer/fgtpwd");
		}else if("changepwd".equals(type)){
			((TextView)findViewById(R.id.main_head_title)).setText(R.string.init_failed_link_title);
			findPwdWebView.loadUrl("https://i.merchant.example/wiki/app#QA00_4");
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the URL here and returning true keeps every followed link inside this
	        // WebView.
	        view.loadUrl(url);
	        return true;
	    }
	    
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any reported load error shows the no-network toast, whatever its errorCode.
			Tools.toastNoNetWork(CommonWebShow.this);
		}
	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back closes the screen outright; it does not step back through the WebView's
			// history.
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	
	}
}
