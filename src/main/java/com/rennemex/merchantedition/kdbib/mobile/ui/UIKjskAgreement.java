/*
 * Shows the same bundled kjsk_xy.html agreement as a read-only page with a back button. onCreate
 * builds the views before loadData, which needs the WebView.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.io.IOException;

public class UIKjskAgreement extends Activity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_product_introduction);
		initViews();
		loadData();
	}

	private void loadData() {
		// A read failure is only logged and leaves data empty, so the page loads blank. The asset
		// base URL lets relative links in the HTML resolve to other assets.
		String data = "";
		try {
			data = MeTools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
		} catch (IOException e) {
			MeA.e("", e);
		}
		webView.loadDataWithBaseURL("file:///android_asset/", data,
				"text/html", "utf-8", null);
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_product_xy));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.kjsk_product_webview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

}
