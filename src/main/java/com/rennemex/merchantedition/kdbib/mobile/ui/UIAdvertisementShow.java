/*
 * Shows a bundled HTML page from the assets in a WebView; the action button and back both switch
 * the main navigation to its third tab, then finish.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.io.IOException;

public class UIAdvertisementShow extends Activity implements View.OnClickListener {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_advertisement_lxb);
		initViews();
		loadData();
	}

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_hdjs);
		findViewById(R.id.adber_btn).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.adber_webview);
	}
	
	private void loadData() {
		String data = "";
		try {
			// A failed read leaves data empty, so a blank page is shown.
			data = MeTools.readData(getAssets().open("lxb_activity.html"), "UTF-8");
		} catch (IOException e) {
		}
        // The asset base URL lets the page's relative links resolve to other asset files.
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html",  "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adber_btn:
			// Uses the static tab host and radio group held by MeUINavi; clicking radio child 2
			// keeps the selection in step with tab 2.
			MeUINavi.mTabHost.setCurrentTab(2);
			MeUINavi.mRadioGroup.getChildAt(2).performClick();
			finish();
			break;
		case R.id.main_head_back:
			MeUINavi.mTabHost.setCurrentTab(2);
			MeUINavi.mRadioGroup.getChildAt(2).performClick();
			finish();
			break;
		}
	}
}
