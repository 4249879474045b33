package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 刷卡计划: the page of the swipe card plan that the amount screen offers when the host allows it
 * (the "jump" service, jump/getJumpInfo, tells the screen so); the merchant's customer number and
 * login key go with the request.
 */
public class UIWeb extends BasicActivity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.home_cloud_payment);
		webView = (WebView) findViewById(R.id.ui_wv_001);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps the page's links inside this WebView rather than opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		Map<String, String> header = new HashMap<String, String>();
		// The key travels as a header of this first load only; pages followed from it do not get
		// it from here.
		header.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.loadUrl(A.LEFU_CUSTOMERAPP + "jump/jumpPage?customerNo=" + AppContext.getCustomerNo(), header);
	}

	@Override
	public void onClick(View v) {
		// The header arrow walks back through the page history and closes the screen only from the
		// first page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
